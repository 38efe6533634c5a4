/*
 * A read-only List backed by its own copy of the items.
 */
package immutable

/** A read-only list of the items it was made with. */
class FixedList(vararg items: Any?) : AbstractList<Any?>() {
    /**
     * Because the items are copied, a later change to an array passed in from Java does not show
     * in the list.
     */
    private val items: Array<out Any?> = items.copyOf()

    override val size: Int get() = items.size

    override fun get(index: Int): Any? = items[index]
}
