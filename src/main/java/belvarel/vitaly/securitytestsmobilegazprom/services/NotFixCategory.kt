/*
 * Predicate object that negates isFixCategory, so categories with that flag false pass.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass

internal object NotFixCategory: (CategoryClass) -> Boolean {
    override fun invoke(categoryClass: CategoryClass) = !categoryClass.isFixCategory
}
