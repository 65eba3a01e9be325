/*
 * Ticket record where only isSaveExist is mutable and percent defaults to -1.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

data class TicketClass(
    val num: Int,
    val questionCount: Int,
    val percent: Int = -1,
    var isSaveExist: Boolean = false
)
