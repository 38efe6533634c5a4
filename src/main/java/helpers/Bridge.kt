/*
 * Adapts a CueParser's sink-based parse into a LegacySubtitle, and joins strings.
 */
package helpers

import subtitles.CueParser
import subtitles.LegacySubtitle
import subtitles.ParseOptions
import subtitles.TimedCues

object Bridge {
    /** Parses the bytes and wraps what reaches the sink. */
    @JvmStatic
    fun toLegacySubtitle(parser: CueParser, data: ByteArray, offset: Int, length: Int): LegacySubtitle {
        val events = ArrayList<TimedCues>()
        // The list is handed to LegacySubtitle as it is, in the order the sink received the cues.
        parser.parse(data, offset, length, ParseOptions()) { events.add(it) }
        return LegacySubtitle(events)
    }

    @JvmStatic
    fun join(first: String?, second: String?): String = first + second
}
