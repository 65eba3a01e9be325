/*
 * Predicate over String-StatisticClass pairs. It is true only when the pair's key equals, by
 * string content, the guid given at construction.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

private class PairGuidFilter(private val guid: String) : (Pair<String, StatisticClass>) -> Boolean {
    override fun invoke(it: Pair<String, StatisticClass>): Boolean {
        return it.first == this.guid
    }
}
