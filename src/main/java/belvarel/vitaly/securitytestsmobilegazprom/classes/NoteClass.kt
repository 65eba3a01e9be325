/*
 * Mutable serializable note holding a guid, a type, texts and ordering fields; NotesComparator
 * sorts notes on type, isGlobal, num and dateAdd.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable
import java.util.Date

import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum

class NoteClass:Serializable {
    var guid:String = ""
    var id:Int = 0
    var type: NoteTypeEnum = NoteTypeEnum.QUESTION
    var data:String = ""
    var searchData:String = ""
    var originalData:String = ""
    /**
     * A null date is skipped by the date tie-breaks in NotesComparator.
     */
    var dateAdd: Date? = null
    var textNum:String = ""
    var num:Int = 0
    var ids:Int = 0
    var isGlobal:Boolean = false
}
