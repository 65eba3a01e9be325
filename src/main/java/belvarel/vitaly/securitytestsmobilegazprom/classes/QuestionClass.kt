/*
 * Holds one test question, its answers and the user's state; derived properties read the answers'
 * isUserChoose flags, and equality compares identity fields and answer content.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

class QuestionClass : Serializable {

    var guid: String
    var id: Int = 0
    var num: Int = 0
    var themeTestName: String? = null
    var themeId: Int = 0
    var linkId: Int = 0
    var logicThemeId: Int = 0
    var isQuestionTextChange: Boolean = false
    var name: String
    var answers: MutableList<AnswerClass>
    var isNoteExist: Boolean = false
    var data: String? = null
    var isFavorite: Boolean = false
    var isChange: Boolean = false
    var themeGuid: String
    var searchName = ""
    var searchNum = ""

    /**
     * Complete means exactly one chosen answer; with zero or two chosen it is false.
     */
    val isQuestionComplete: Boolean
        get() = answers.count { x -> x.isUserChoose } == 1

    /**
     * With two answers chosen, one right and one wrong, this and the next property are both true.
     */
    val isQuestionTrueUserAnswer: Boolean
        get() = answers.filter { x -> x.isUserChoose && x.isTrue }.size == 1

    val isQuestionFalseUserAnswer: Boolean
        get() = answers.filter { x -> x.isUserChoose && !x.isTrue }.size == 1

    var ids: Int = 0

    /**
     * Turns the one-based ids into a zero-based index, e.g. ids 1 gives 0; the default 0 yields
     * -1.
     */
    val listPosition: Int
        get() = ids - 1

    init {
        this.guid = ""
        this.answers = ArrayList()
        this.themeGuid = ""
        this.name = ""
    }

    /**
     * User state such as isUserChoose, isFavorite and isNoteExist is not compared, so a question
     * stays equal before and after answering.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is QuestionClass
                && (name == other.name
                        && guid == other.guid
                        && id == other.id)) {
            if (this.answers.size != other.answers.size) {
                return false
            }
            // Every answer must have a counterpart with the same id, text and correctness
            for (ac in this.answers) {
                // apply returns the matched answer, so null here means other has no answer with
                // this id.
                if (other.answers.firstOrNull { x -> x.id == ac.id }?.apply {
                            if (name != ac.name || isTrue != ac.isTrue) {
                                return false
                            }
                        } == null) return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + guid.hashCode()
        result = 31 * result + name.hashCode()
        // equals matches answers by id, not by object, so only their number enters the hash
        result = 31 * result + answers.size
        return result
    }


}
