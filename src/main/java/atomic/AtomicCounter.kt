/*
 * Wraps an AtomicInteger that starts at the given value; callers update it through the field's
 * atomic methods.
 */
package atomic

import java.util.concurrent.atomic.AtomicInteger

class AtomicCounter(initial: Int) {
    @JvmField val value = AtomicInteger(initial)
}
