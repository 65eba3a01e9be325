/*
 * Function object returning a category's num as a Double, so it can serve as a selector or sort
 * key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass

internal object CategoryNum: (CategoryClass) -> Double {
    override fun invoke(category: CategoryClass) = category.num
}
