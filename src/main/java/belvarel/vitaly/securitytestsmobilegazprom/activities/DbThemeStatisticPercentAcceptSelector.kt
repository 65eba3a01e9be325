package belvarel.vitaly.securitytestsmobilegazprom.activities

import kotlin.Pair
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass

/**
 * Like the count selector, it yields only the pair's statistic.
 */
private object DbThemeStatisticPercentAcceptSelector : (Pair<String, StatisticClass>) -> StatisticClass {
    /**
     * Holds no state, so this single object can serve every caller.
     */
    override fun invoke(it: Pair<String, StatisticClass>): StatisticClass = it.second
}
