/*
 * Callback that delivers one QuestionClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass

interface OnQuestionClickListener {
    fun onClick(questionClass: QuestionClass)
}
