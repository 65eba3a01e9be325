/*
 * Callback passing an Int value paired with a String to onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

interface OnIdTextListener {
    fun onClick(value: Int, stringValue: String)
}
