/*
 * Predicate that accepts a question only when its themeGuid matches the constructor guid and
 * isQuestionTrueUserAnswer is true.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass

private class TrueAnswerCountFilter(private val guid: String) : (QuestionClass) -> Boolean {
    override fun invoke(it: QuestionClass): Boolean = it.themeGuid == this.guid && it.isQuestionTrueUserAnswer
}
