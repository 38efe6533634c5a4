/*
 * Lock-guarded memoization. memoizeNullable caches one result per argument and LazyValue caches
 * one result overall. Both compute under the storage's ReentrantLock, so concurrent callers wait
 * rather than compute twice.
 */
package storage

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockingStorage {
    @JvmField val lock = ReentrantLock()

    /** [compute], run once per argument under [lock]; null results are remembered too. */
    fun memoizeNullable(compute: (Any?) -> Any?): (Any?) -> Any? {
        val cache = HashMap<Any?, Any?>()
        return { key ->
            lock.withLock {
                // containsKey tells a cached null from an absent key, so a null result is not
                // recomputed.
                if (cache.containsKey(key)) cache[key] else compute(key).also { cache[key] = it }
            }
        }
    }
}

/** Computed on first read, once, under the storage's lock. */
class LazyValue(private val storage: LockingStorage, private val compute: () -> Any?) : () -> Any? {
    /**
     * A separate flag lets a null result count as computed.
     */
    private var computed = false
    private var value: Any? = null

    override fun invoke(): Any? = storage.lock.withLock {
        if (!computed) {
            value = compute()
            computed = true
        }
        value
    }
}
