/*
 * Mutable state gathered while building one bitmap cue: plane and bitmap geometry, the bitmap
 * bytes in a ByteParser, and a 256-entry palette with a flag saying it was filled.
 */
package imagecues

import media.ByteParser

class BitmapCueBuilder {
    @JvmField var planeWidth: Int = 0
    @JvmField var planeHeight: Int = 0
    @JvmField var bitmapX: Int = 0
    @JvmField var bitmapY: Int = 0
    @JvmField var bitmapWidth: Int = 0
    @JvmField var bitmapHeight: Int = 0
    @JvmField val bitmapData: ByteParser = ByteParser()

    /** ARGB palette entries. */
    @JvmField val colors: IntArray = IntArray(256)
    @JvmField var colorsSet: Boolean = false
}
