/*
 * Feeds MultiHolder(5) hand-built byte sections and checks the cue it reports. Palette colours are
 * applied to run-length pixel data, and placement is given as fractions of the plane.
 * Zlib-compressed input and a bitmap split over two sections must give the same pixels. A set with
 * no palette or an overlong section gives an empty cue list, and parseToLegacy keeps what one
 * parse produced.
 */
package app.core

import cues.SubtitleCue
import java.util.zip.Deflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import subtitles.ParseOptions
import subtitles.TimedCues

@RunWith(RobolectricTestRunner::class)
class SubtitleParserTest {
    /**
     * Each section is a type byte, then a big-endian two-byte body length, then the body.
     * section(0x80) gives 0x80, 0, 0, and a 300-byte body gives lengths 1 and 44.
     */
    private fun section(type: Int, vararg body: Int): List<Int> = listOf(type, body.size shr 8, body.size and 0xff) + body.toList()

    // Entries 0, 1, 2: grey, white and half-transparent black.
    private val palette = section(0x14, 0, 0, 0, 128, 128, 128, 255, 1, 255, 128, 128, 255, 2, 0, 128, 128, 128)

    // A 100x50 plane with the bitmap at x 25, y 10.
    private val plane = section(0x16, 0, 100, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 10)

    // 4x3 pixels: single pixels 1 and 2, three of palette 0, three of palette 1, and a long run
    // of four of palette 2.
    private val pixels = intArrayOf(1, 2, 0, 3, 0, 0x83, 1, 0, 0xC0, 4, 2)
    /**
     * The body is three zero bytes, then 0x80 marking a first fragment. A three-byte total of
     * pixels.size + 4 = 15 follows, covering the size fields, then width 4 and height 3.
     */
    private val bitmap = section(0x15, 0, 0, 0, 0x80, 0, 0, pixels.size + 4, 0, 4, 0, 3, *pixels)
    private val end = section(0x80)

    /**
     * toByte keeps the low eight bits, so values such as 0xC0 or 255 become negative bytes with
     * the same bits.
     */
    private fun bytes(vararg sections: List<Int>): ByteArray = sections.flatMap { it }.map { it.toByte() }.toByteArray()

    private fun parse(data: ByteArray): List<TimedCues> {
        val out = ArrayList<TimedCues>()
        MultiHolder(5).parse(data, 0, data.size, ParseOptions()) { out.add(it) }
        return out
    }

    private fun onlyCue(data: ByteArray): SubtitleCue {
        val out = parse(data)
        assertEquals(1, out.size)
        assertEquals(1, out[0].cues.size)
        return out[0].cues[0] as SubtitleCue
    }

    private fun pixelsOf(cue: SubtitleCue): List<Int> {
        val bitmap = cue.bitmap!!
        // Reads row by row over 4x3: index 5 is x 1, y 1.
        return (0 until 12).map { bitmap.getPixel(it % 4, it / 4) }
    }

    /**
     * These literals exceed Int.MAX_VALUE, so they are Longs narrowed to ARGB ints; black has
     * alpha 0x80.
     */
    private val grey = 0xFF808080.toInt()
    private val white = 0xFFFFFFFF.toInt()
    private val black = 0x80000000.toInt()

    @Test
    fun setGivesOneCueWithDecodedPixelsAndPlacement() {
        val cue = onlyCue(bytes(palette, plane, bitmap, end))
        assertEquals(listOf(white, black, grey, grey, grey, white, white, white, black, black, black, black), pixelsOf(cue))
        // The expected fractions are 25/100 across, 10/50 down, width 4/100 and height 3/50 of the
        // plane.
        assertEquals(0.25f, cue.position, 1e-6f)
        assertEquals(0.2f, cue.line, 1e-6f)
        assertEquals(0.04f, cue.size, 1e-6f)
        assertEquals(0.06f, cue.bitmapHeight, 1e-6f)
    }

    @Test
    fun zlibDataAndBitmapFragmentsGiveTheSameCue() {
        val expected = pixelsOf(onlyCue(bytes(palette, plane, bitmap, end)))
        val raw = bytes(palette, plane, bitmap, end)
        val deflater = Deflater()
        deflater.setInput(raw)
        deflater.finish()
        val compressed = ByteArray(512)
        // Deflater's default output carries a zlib header. deflate returns the count written, and
        // copyOf trims the 512-byte buffer to it.
        val size = deflater.deflate(compressed)
        assertEquals(expected, pixelsOf(onlyCue(compressed.copyOf(size))))
        // The first fragment keeps the header and total length 15 but only 5 pixel bytes. The
        // second has 0 in the flag byte and carries the other 6.
        val first = section(0x15, 0, 0, 0, 0x80, 0, 0, pixels.size + 4, 0, 4, 0, 3, *pixels.copyOf(5))
        val second = section(0x15, 0, 0, 0, 0, *pixels.copyOfRange(5, pixels.size))
        assertEquals(expected, pixelsOf(onlyCue(bytes(palette, plane, first, second, end))))
    }

    @Test
    fun incompleteSetsGiveNoCue() {
        // Even with no palette, or with only an end section, one TimedCues is still reported, just
        // empty.
        assertTrue(parse(bytes(plane, bitmap, end))[0].cues.isEmpty())
        assertTrue(parse(bytes(end))[0].cues.isEmpty())
        val truncated = bytes(palette, plane, bitmap, end)
        // The end section is 0x80, 0, 0, so this sets its high length byte. It then claims 2304
        // bytes past the data's end.
        truncated[truncated.size - 2] = 9
        assertTrue(parse(truncated)[0].cues.isEmpty())
    }

    @Test
    fun parseToLegacyHoldsWhatOneParseProduced() {
        val data = bytes(palette, plane, bitmap, end)
        val parser = MultiHolder(5)
        val legacy = parser.parseToLegacy(data, 0, data.size)
        assertEquals(1, legacy.events.size)
        assertEquals(1, legacy.events[0].cues.size)
        assertEquals(2, parser.getType())
    }
}
