/*
 * Stateless selector that returns the StatisticClass from a String-StatisticClass pair and ignores
 * the pair's String key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

private object NewThemeStatisticCountSelector : (Pair<String, StatisticClass>) -> StatisticClass {
    override fun invoke(it: Pair<String, StatisticClass>): StatisticClass = it.second
}
