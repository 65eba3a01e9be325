/*
 * Argument-free callback; CompositeEmptyListeners implements it to relay one call to many.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

interface OnEmptyListener {
    fun onEmptyEvent()
}
