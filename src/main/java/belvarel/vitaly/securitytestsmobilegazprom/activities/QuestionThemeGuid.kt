/*
 * Stateless function object that maps a QuestionClass to its themeGuid string and reads nothing
 * else.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass

private object QuestionThemeGuid : (QuestionClass) -> String {
    override fun invoke(it: QuestionClass): String = it.themeGuid
}
