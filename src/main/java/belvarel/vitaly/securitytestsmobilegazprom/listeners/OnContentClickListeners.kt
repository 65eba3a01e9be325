/*
 * Callback that delivers one ContentClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass

interface OnContentClickListeners {
    fun onClick(contentClass: ContentClass)
}
