/*
 * Callback passing a ChangeClass together with an isTrue Boolean to onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.ChangeClass

interface OnCheckClickListeners {
    fun onClick(changeClass: ChangeClass, isTrue: Boolean)
}
