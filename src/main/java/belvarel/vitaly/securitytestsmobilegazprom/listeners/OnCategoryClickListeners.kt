/*
 * Callback that delivers one CategoryClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass

interface OnCategoryClickListeners {
    fun onClick(categoryClass: CategoryClass)
}
