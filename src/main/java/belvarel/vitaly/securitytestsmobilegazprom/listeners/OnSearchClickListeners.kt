/*
 * Callback that delivers one SearchClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.SearchClass

interface OnSearchClickListeners {
    fun onClick(searchClass: SearchClass)
}
