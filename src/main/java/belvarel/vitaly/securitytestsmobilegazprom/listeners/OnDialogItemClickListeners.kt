/*
 * Callback that delivers one DialogClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogClass

interface OnDialogItemClickListeners {
    fun onClick(dialogClass: DialogClass)
}
