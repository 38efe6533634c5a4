/*
 * Database and map helpers. query compiles the SQL with a cursor factory that binds the SqlQuery's
 * values into the program before the cursor exists, so no selection arguments are passed.
 */
package common

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import database.Database
import database.SqlQuery

object Shared {
    /** Runs [query] with its bound values; the cursor is returned as it is, [copy] or not. */
    @JvmStatic
    fun query(db: Database, query: SqlQuery, copy: Boolean): Cursor =
        db.readableDatabase.rawQueryWithFactory(
            { _, driver, table, program ->
                query.bindTo(program)
                SQLiteCursor(driver, table, program)
            },
            query.sql,
            null,
            "",
        )

    /** A hash map capacity that holds [expectedSize] entries without growing. */
    @JvmStatic
    fun mapCapacity(expectedSize: Int): Int =
        if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1.0f).toInt()
}
