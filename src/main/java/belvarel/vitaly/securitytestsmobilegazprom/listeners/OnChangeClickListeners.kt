/*
 * Callback that delivers one ChangeClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.ChangeClass

interface OnChangeClickListeners {
    fun onClick(changeClass: ChangeClass)
}
