/*
 * Predicate that accepts a question only when its themeGuid equals the constructor guid and
 * isQuestionComplete is true.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass

private class CompleteCountFilter(private val guid: String) : (QuestionClass) -> Boolean {
    override fun invoke(it: QuestionClass): Boolean = it.themeGuid == this.guid && it.isQuestionComplete
}
