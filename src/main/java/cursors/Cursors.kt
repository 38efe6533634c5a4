/*
 * Looks up a column by name and throws IllegalArgumentException when the cursor has no such
 * column.
 */
package cursors

import android.database.Cursor

object Cursors {
    @JvmStatic
    fun columnIndex(cursor: Cursor, name: String): Int = cursor.getColumnIndexOrThrow(name)
}
