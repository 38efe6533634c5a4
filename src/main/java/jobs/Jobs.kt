/*
 * CoroutineJob wraps a CompletableJob but acts as its own context element, so both context +
 * CoroutineJob() and context[Job] give the wrapper. Scope only carries a context.
 */
package jobs

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias JobHandle = Job

/**
 * A job that runs hooks on completion and can be awaited. As a context element it stands for
 * itself, not for the job it wraps.
 */
class CoroutineJob(private val job: CompletableJob = Job()) : CompletableJob by job {
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(initial, this)

    @Suppress("UNCHECKED_CAST")
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = if (key == Job) this as E else null

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = if (key == Job) EmptyCoroutineContext else this

    /**
     * The hook gets null on normal completion and the cancellation cause otherwise.
     */
    fun onCompletion(hook: (Throwable?) -> Unit): DisposableHandle = job.invokeOnCompletion(hook)

    suspend fun awaitDone() {
        // join does not rethrow a cancellation cause.
        job.join()
    }
}

class Scope(private val context: CoroutineContext) {
    fun context(): CoroutineContext = context
}

object Schedulers {
    @JvmField
    val background: CoroutineDispatcher = Dispatchers.Default
}
