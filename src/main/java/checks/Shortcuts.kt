package checks

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import naming.NameTable

object Shortcuts {
    @JvmStatic
    fun require(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }

    /** A channel of [capacity]; bit 2 of [defaults] leaves [overflow] at its default. */
    @JvmStatic
    fun newChannel(capacity: Int, overflow: BufferOverflow?, defaults: Int): Channel<Any?> =
        Channel(capacity, if ((defaults and 2) != 0) BufferOverflow.SUSPEND else overflow!!)

    @JvmStatic
    fun resolveName(table: NameTable, index: Int): String = table.strings[index]
}
