/*
 * Copies the holder map's keys into a LinkedHashSet, keeping their order; later map changes do not
 * reach the copy.
 */
package lazyvalues

import app.core.MultiHolder

/** Kind 2: the names of the holder's enum entries, the keys of its map. */
class EntryNames(@JvmField val kind: Int, @JvmField val holder: MultiHolder) : () -> Any? {
    override fun invoke(): Any? = LinkedHashSet((holder.primary as Map<*, *>).keys)
}
