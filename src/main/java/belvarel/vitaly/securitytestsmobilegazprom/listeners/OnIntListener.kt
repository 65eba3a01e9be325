/*
 * Callback contract that hands a single Int result to onIntEvent.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

interface OnIntListener {
    fun onIntEvent(output: Int)
}
