/*
 * Orders notes for a list. EMPTY notes sink to the end and global HEAD notes rise to the top.
 * Other global notes follow, newest dateAdd first. The rest sort by ascending num, with the newer
 * dateAdd breaking ties. The rules are checked in order, and the first rule that separates the
 * pair decides the result.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.util.Comparator

import belvarel.vitaly.securitytestsmobilegazprom.enums.NoteTypeEnum

class NotesComparator : Comparator<NoteClass>{
    /**
     * Two EMPTY notes pass the first checks and are ranked by the remaining rules like any other
     * pair.
     */
    override fun compare(left: NoteClass, right: NoteClass): Int {
        if (left.type == NoteTypeEnum.EMPTY && right.type != NoteTypeEnum.EMPTY) {
            return 1 // left goes after right
        }

        if (right.type == NoteTypeEnum.EMPTY && left.type != NoteTypeEnum.EMPTY) {
            return -1 // left goes before right
        }

        // A global HEAD outranks every other non-EMPTY note, including other global notes; two
        // global HEADs go on to the rules below.
        if(left.isGlobal && left.type == NoteTypeEnum.HEAD && !(right.isGlobal && right.type == NoteTypeEnum.HEAD)){
            return -1
        }

        if(right.isGlobal && right.type == NoteTypeEnum.HEAD && !(left.isGlobal && left.type == NoteTypeEnum.HEAD)){
            return 1
        }


        if(left.isGlobal && !right.isGlobal){
            return -1
        }

        if(!left.isGlobal && right.isGlobal){
            return 1
        }

        // When both notes are global, the later dateAdd sorts first; equal or null dates fall
        // through to the num rules.
        if(left.isGlobal && right.isGlobal && left.dateAdd != null && right.dateAdd != null && left.dateAdd!! > right.dateAdd!!){
            return -1
        }

        if(left.isGlobal && right.isGlobal && left.dateAdd != null && right.dateAdd != null && right.dateAdd!! > left.dateAdd!!){
            return 1
        }

        // For a HEAD against a non-HEAD, the lower num comes first, so a HEAD with num 2 precedes
        // a note with num 5 and the result is -1.
        if(left.type == NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD && left.num < right.num){
            return -1
        }

        if(left.type == NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD && left.num > right.num){
            return 1
        }

        // Mirrors the checks above with right as the HEAD, so that swapping the arguments flips
        // the sign.
        if(right.type == NoteTypeEnum.HEAD && left.type != NoteTypeEnum.HEAD && right.num < left.num){
            return 1
        }

        if(right.type == NoteTypeEnum.HEAD && left.type != NoteTypeEnum.HEAD && right.num > left.num){
            return -1
        }

        // Two HEADs compare by num alone; equal nums fall through to the final checks and return
        // 0.
        if(left.type == NoteTypeEnum.HEAD && right.type == NoteTypeEnum.HEAD && left.num < right.num){
            return -1
        }

        if(left.type == NoteTypeEnum.HEAD && right.type == NoteTypeEnum.HEAD && left.num > right.num){
            return 1
        }

        if(left.type != NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD && left.num < right.num){
            return -1
        }

        if(left.type != NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD && left.num > right.num){
            return 1
        }

        // At the same num, two non-HEAD notes put the later dateAdd first, so a note added on the
        // second day sorts before one added on the first.
        if(left.type != NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD && left.num == right.num && left.dateAdd != null && right.dateAdd != null && left.dateAdd!! > right.dateAdd!!){
            return -1
        }

        if(left.type != NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD && left.num == right.num && left.dateAdd != null && right.dateAdd != null && left.dateAdd!! < right.dateAdd!!){
            return 1
        }

        // At the same num, a HEAD note precedes a non-HEAD note; notes alike in all of this are
        // equal.
        if(left.type == NoteTypeEnum.HEAD && right.type != NoteTypeEnum.HEAD){
            return -1
        }
        if(right.type == NoteTypeEnum.HEAD && left.type != NoteTypeEnum.HEAD){
            return 1
        }

        return 0
    }

}
