/*
 * Coroutine helpers. awaitFirst on an EventStream's flow returns the replayed latest event at once
 * if one was sent, and otherwise waits.
 */
package flows

import jobs.CoroutineJob
import jobs.Scope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import streams.EventStream
import kotlin.coroutines.CoroutineContext

object FlowUtil {
    @JvmStatic
    fun observe(stream: EventStream): Flow<Any?> = stream.events

    @JvmStatic
    suspend fun awaitFirst(flow: Flow<Any?>): Any? = flow.first()

    /** A scope on [context], with a new job unless the context has one. */
    @JvmStatic
    fun createScope(context: CoroutineContext): Scope =
        Scope(if (context[Job] == null) context + CoroutineJob() else context)
}
