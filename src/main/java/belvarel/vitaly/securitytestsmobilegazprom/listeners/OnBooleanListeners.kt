/*
 * Callback contract that hands a single Boolean result to onBooleanEvent.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

interface OnBooleanListeners {
    fun onBooleanEvent(output: Boolean)
}
