/*
 * A MutableSharedFlow with replay 1 and no extra buffer. With DROP_OLDEST, tryEmit never suspends
 * or fails, and each new event replaces the last.
 */
package streams

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Keeps its latest event, so an event sent before anyone observes is still seen. */
class EventStream {
    @JvmField val events = MutableSharedFlow<Any?>(1, 0, BufferOverflow.DROP_OLDEST)

    fun emit(event: Any?) {
        events.tryEmit(event)
    }
}
