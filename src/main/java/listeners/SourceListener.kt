/*
 * Collects events into a set in the holder's primary slot, so a repeated event is stored once.
 */
package listeners

import app.core.MultiHolder

/** Kind 0 adds each event to the holder's set in primary. */
class SourceListener(@JvmField val kind: Int, @JvmField val holder: MultiHolder) {
    fun onEvent(event: Any?) {
        @Suppress("UNCHECKED_CAST")
        (holder.primary as MutableSet<Any?>).add(event)
    }
}
