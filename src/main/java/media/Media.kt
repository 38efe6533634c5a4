/*
 * constrain clamps into [min, max], so constrain(300, 0, 255) gives 255; when min exceeds max, min
 * wins.
 */
package media

import subtitles.TimedCues

object CommonUtil {
    @JvmStatic
    fun constrain(value: Int, min: Int, max: Int): Int = Math.max(min, Math.min(value, max))
}

/** Receives the cues that a parser produces. */
fun interface Sink {
    fun accept(cues: TimedCues)
}
