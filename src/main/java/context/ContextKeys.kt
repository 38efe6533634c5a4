/*
 * Names the Job key so lookups can read context[JOB]; with a CoroutineJob in the context, this
 * yields the wrapper itself.
 */
package context

import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

object ContextKeys {
    @JvmField
    val JOB: CoroutineContext.Key<Job> = Job
}
