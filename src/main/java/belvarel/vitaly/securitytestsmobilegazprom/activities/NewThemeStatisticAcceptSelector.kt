/*
 * Stateless function object that maps a String-keyed statistic pair to its StatisticClass value
 * and discards the String key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

private object NewThemeStatisticAcceptSelector : (Pair<String, StatisticClass>) -> StatisticClass {
    override fun invoke(it: Pair<String, StatisticClass>): StatisticClass = it.second
}
