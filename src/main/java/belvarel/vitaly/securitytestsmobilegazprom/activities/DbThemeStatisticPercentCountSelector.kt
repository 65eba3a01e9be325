/*
 * Stateless selector that maps a String-StatisticClass pair to its second element, the
 * StatisticClass, and ignores the String key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

private object DbThemeStatisticPercentCountSelector : (Pair<String, StatisticClass>) -> StatisticClass {
    override fun invoke(it: Pair<String, StatisticClass>): StatisticClass = it.second
}
