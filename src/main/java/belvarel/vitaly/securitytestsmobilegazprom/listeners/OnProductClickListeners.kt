/*
 * Callback that delivers one ProductClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.ProductClass

interface OnProductClickListeners {
    fun onClick(productClass: ProductClass)
}
