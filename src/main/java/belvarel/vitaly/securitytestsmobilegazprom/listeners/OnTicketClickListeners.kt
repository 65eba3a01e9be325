/*
 * Callback that delivers one TicketClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.TicketClass

interface OnTicketClickListeners {
    fun onClick(ticketClass: TicketClass)
}
