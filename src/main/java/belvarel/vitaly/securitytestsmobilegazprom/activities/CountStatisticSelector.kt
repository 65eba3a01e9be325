/*
 * Stateless function object that returns the StatisticClass half of a String-StatisticClass pair
 * and drops the String key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

private object CountStatisticSelector : (Pair<String, StatisticClass>) -> StatisticClass {
    override fun invoke(it: Pair<String, StatisticClass>): StatisticClass = it.second
}
