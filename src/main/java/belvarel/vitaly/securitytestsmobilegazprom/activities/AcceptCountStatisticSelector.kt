/*
 * Stateless function object that takes a String-keyed statistic pair and returns its
 * StatisticClass value, ignoring the key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

private object AcceptCountStatisticSelector : (Pair<String, StatisticClass>) -> StatisticClass {
    override fun invoke(it: Pair<String, StatisticClass>): StatisticClass = it.second
}
