/*
 * Callback passing a ContentClass together with an isFixed Boolean to onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass

interface OnFixClickListeners {
    fun onClick(contentClass: ContentClass, isFixed: Boolean)
}
