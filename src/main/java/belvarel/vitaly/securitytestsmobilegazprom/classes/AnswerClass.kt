/*
 * Serializable mutable answer option, linked to its question through fkQuestionId, carrying choice
 * and correctness flags.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

class AnswerClass : Serializable {
    var id = 0
    var num = 0
    var name = ""
    var fkQuestionId = 0
    var searchName = ""

    var isUserChoose = false
    var isTrue = false
    var isChange = false
    var isTrueChange = false
}
