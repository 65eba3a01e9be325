/*
 * Predicate object that is true only when a note's type equals NoteTypeEnum.QUESTION, usable
 * directly in filter-style calls.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum

internal object IsQuestionNote: (NoteClass) -> Boolean {
    override fun invoke(note: NoteClass) = note.type == NoteTypeEnum.QUESTION
}
