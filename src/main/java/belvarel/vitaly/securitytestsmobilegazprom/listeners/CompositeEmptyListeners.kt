/*
 * Forwards one empty event to every listener registered with it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import java.util.ArrayList

class CompositeEmptyListeners : OnEmptyListener {
    private var list: MutableList<OnEmptyListener> = ArrayList()

    fun registerListener(listener: OnEmptyListener) {
        list.add(listener)
    }

    override fun onEmptyEvent() {
        // Calls go in registration order; a listener registered twice runs twice, and with none
        // registered nothing happens.
        for (listener in list) {
            listener.onEmptyEvent()
        }
    }
}
