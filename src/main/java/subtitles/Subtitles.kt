/*
 * Parser contract and result types: parse delivers each TimedCues to the Sink, and a
 * LegacySubtitle collects one parse's results.
 */
package subtitles

import media.Sink

interface CueParser {
    fun parse(data: ByteArray, offset: Int, length: Int, options: ParseOptions, output: Sink)

    fun parseToLegacy(data: ByteArray, offset: Int, length: Int): LegacySubtitle

    fun getType(): Int

    fun clear()
}

class ParseOptions

class TimedCues(
    @JvmField val cues: List<Any?>,
    @JvmField val startTimeUs: Long,
    @JvmField val durationUs: Long,
)

/** The TimedCues that one parse produced. */
class LegacySubtitle(@JvmField val events: List<TimedCues>)
