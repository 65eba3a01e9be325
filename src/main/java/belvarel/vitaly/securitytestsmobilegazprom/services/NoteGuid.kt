/*
 * Function object mapping a note to its guid String, usable as a key selector.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass

internal object NoteGuid: (NoteClass) -> String {
    override fun invoke(note: NoteClass) = note.guid
}
