/*
 * require throws IllegalArgumentException carrying the message when the condition is false.
 * resolveName throws IndexOutOfBoundsException for an index outside the table.
 */
package checks

import naming.NameTable

object Shortcuts {
    @JvmStatic
    fun require(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }

    @JvmStatic
    fun resolveName(table: NameTable, index: Int): String = table.strings[index]
}
