/*
 * Serializable pair of counters that plus adds field by field.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

data class StatisticClass(var count: Int, var accept: Int) : Serializable {

    operator fun plus(other: StatisticClass) = StatisticClass(count + other.count, accept + other.accept)

    /**
     * The prefix increments change this instance's own fields, so the receiver and the returned
     * copy both hold the new values.
     */
    fun inc() = StatisticClass (++count, ++accept)
}
