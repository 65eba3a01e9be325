/*
 * Callback that delivers one NavigationClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.NavigationClass

interface OnNavigationClickListeners {
    fun onClick(navigationClass: NavigationClass)
}
