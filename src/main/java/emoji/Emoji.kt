/*
 * Builds lookup structures for emoji metadata. EmojiGlyph reads one entry of a MetadataList, and
 * GlyphNode files each glyph under the path of its codepoints, so shared prefixes share nodes.
 */
package emoji

import app.core.MultiHolder
import emojimeta.MetadataList

/** Entry [index] of the holder's MetadataList. */
class EmojiGlyph(@JvmField val holder: MultiHolder, @JvmField val index: Int) {
    private val metadata: MetadataList get() = holder.primary as MetadataList

    fun id(): Int = metadata.id(index)

    fun codepointCount(): Int = metadata.codepoints(index).size

    fun codepointAt(position: Int): Int = metadata.codepoints(index)[position]
}

/** A codepoint tree: one child per codepoint, a glyph on the node its codepoints end at. */
class GlyphNode(capacity: Int) {
    @JvmField val children: HashMap<Int, GlyphNode> = HashMap(capacity)
    @JvmField var glyph: EmojiGlyph? = null

    fun put(glyph: EmojiGlyph, start: Int, end: Int) {
        // end is the index of the last codepoint, inclusive. For example, codepoints [0x1F468,
        // 0x200D] put with (0, 1) create two nodes and set the glyph on the second. A repeated
        // sequence overwrites the earlier glyph.
        val child = children.getOrPut(glyph.codepointAt(start)) { GlyphNode(1) }
        if (end > start) {
            child.put(glyph, start + 1, end)
        } else {
            child.glyph = glyph
        }
    }
}
