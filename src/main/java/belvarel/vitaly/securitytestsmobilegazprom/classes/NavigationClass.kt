/*
 * Immutable navigation entry: a number and a name, with a kind that defaults to
 * NavigationEnum.REGULAR when omitted.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import belvarel.vitaly.securitytestsmobilegazprom.enums.NavigationEnum

data class NavigationClass(
        val number:Int,
        val name:String,
        val navigationEnum: NavigationEnum = NavigationEnum.REGULAR
)
