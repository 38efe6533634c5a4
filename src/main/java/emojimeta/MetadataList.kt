/*
 * Parallel arrays indexed by entry: id(i) and codepoints(i) describe the same emoji, and
 * entryCount follows the ids array.
 */
package emojimeta

/** Emoji entries: each an id (a codepoint) and the codepoints that make it. */
class MetadataList(private val ids: IntArray, private val codepoints: Array<IntArray>) {
    fun entryCount(): Int = ids.size

    fun id(index: Int): Int = ids[index]

    fun codepoints(index: Int): IntArray = codepoints[index]
}
