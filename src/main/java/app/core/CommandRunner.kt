/*
 * Calls the peer function with each request, publishes its answer on the EventStream in the
 * receiver's fourth slot, then completes the returned job; evaluate passes nodes through
 * unchanged.
 */
package app.core

import com.google.android.gms.internal.measurement.n_2
import jobs.CoroutineJob
import streams.EventStream

/**
 * Evaluates interpreter nodes (kind 8) and sends client requests to [peer], the other side, whose
 * answers go to the EventStream in [receiver]'s fourth slot (kind 11).
 */
class CommandRunner(private val peer: ((Any?) -> Any?)?) {
    @JvmField val receiver: SlotHolder = SlotHolder().apply { fourth = EventStream() }

    /** A value node evaluates to itself; a missing node to the undefined value. */
    fun evaluate(scope: MultiHolder, node: n_2?): n_2 = node ?: n_2.b

    /** The returned job is done once the answer is in the receiver. */
    fun send(request: Any?): CoroutineJob {
        val done = CoroutineJob()
        (receiver.fourth as EventStream).emit(peer!!.invoke(request))
        done.complete()
        return done
    }
}
