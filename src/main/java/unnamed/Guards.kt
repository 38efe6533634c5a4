/*
 * Holds one function whose body is empty.
 */
package unnamed

object Guards {
    /** Takes a value, null included, and discards it. */
    @JvmStatic
    fun touch(value: Any?) {}
}
