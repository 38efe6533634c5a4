/*
 * Sorting and thread naming. UrlComparator sorts ServiceUrls by priority, and WorkerThreadFactory
 * numbers each thread it creates.
 */
package shared

import app.core.SlotHolder
import manifest.ServiceUrl
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Kind 1 orders ServiceUrls by priority, lowest number first. */
class UrlComparator(@JvmField val kind: Int) : Comparator<Any?> {
    /**
     * Equal priorities compare as 0, so weight never breaks a tie; a value that is not a
     * ServiceUrl throws ClassCastException.
     */
    override fun compare(first: Any?, second: Any?): Int =
        Integer.compare((first as ServiceUrl).priority, (second as ServiceUrl).priority)
}

/** Kind 0 names its threads "worker-" followed by a count. */
class WorkerThreadFactory(@JvmField val builder: SlotHolder, @JvmField val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    /**
     * Counting from 0 gives worker-0, worker-1 and so on; getAndIncrement keeps the numbers
     * distinct across threads.
     */
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "worker-" + count.getAndIncrement())
}
