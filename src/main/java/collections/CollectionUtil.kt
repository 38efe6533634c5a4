/*
 * Gives an iterable's size without iterating. A List of 3 gives 3; an iterable that is not a
 * Collection gives the default.
 */
package collections

object CollectionUtil {
    /** A collection's size, else [default]. */
    @JvmStatic
    fun sizeOrDefault(iterable: Iterable<Any?>, default: Int): Int =
        if (iterable is Collection<*>) iterable.size else default
}
