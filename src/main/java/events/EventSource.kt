/*
 * Delivers events synchronously to listeners in the order they were added. A listener added twice
 * gets each event twice, and events fired before a listener is added are not replayed to it.
 */
package events

import listeners.SourceListener

/** Passes each event it fires to its listeners. */
class EventSource {
    private val listeners = ArrayList<SourceListener>()

    fun addListener(listener: SourceListener) {
        listeners.add(listener)
    }

    fun fire(event: Any?) {
        for (listener in listeners) {
            listener.onEvent(event)
        }
    }
}
