/*
 * firstOr gives the default for an empty list; lastOf on an empty list throws
 * IndexOutOfBoundsException.
 */
package iterables

object IterableUtil {
    @JvmStatic
    fun firstOr(list: List<Any?>, default: Any?): Any? = if (list.isEmpty()) default else list[0]

    @JvmStatic
    fun lastOf(list: List<Any?>): Any? = list[list.size - 1]
}
