/*
 * Opens the SQLite database that holds SystemIdInfo and provides the binding helpers used with it.
 * SqlQuery collects values in its own array, and bindTo copies them into an Android SQLiteProgram
 * when the statement runs. Transactions go through the writable database in the order begin, mark
 * successful, end.
 */
package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram

/** The SQLite database that holds the SystemIdInfo table; a null [name] keeps it in memory. */
class Database(context: Context?, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The primary key is the (work_spec_id, generation) pair, so INSERT OR REPLACE overwrites
        // a row only when both match.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS SystemIdInfo (work_spec_id TEXT NOT NULL, " +
                "generation INTEGER NOT NULL DEFAULT 0, system_id INTEGER NOT NULL, " +
                "PRIMARY KEY(work_spec_id, generation))",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** This database runs no suspending transactions, so there is nothing to refuse. */
    fun assertNotSuspendingTransaction() {}

    fun beginTransaction() {
        writableDatabase.beginTransaction()
    }

    fun setTransactionSuccessful() {
        writableDatabase.setTransactionSuccessful()
    }

    /**
     * Ending without setTransactionSuccessful rolls the transaction back.
     */
    fun endTransaction() {
        writableDatabase.endTransaction()
    }
}

/** SQL with the values bound to its parameters, 1-based. */
class SqlQuery private constructor(@JvmField val sql: String, argCount: Int) {
    /**
     * Slot 0 is never used, so parameter n lives at index n. For example, acquire(3, sql) makes
     * four slots and binds parameters 1 to 3.
     */
    private val values = arrayOfNulls<Any?>(argCount + 1)

    fun bindNull(index: Int) {
        values[index] = null
    }

    fun bindString(index: Int, value: String) {
        values[index] = value
    }

    /**
     * The value is stored widened to Long, which is the type bindTo expects for anything that is
     * neither null nor a String.
     */
    fun bindNumber(value: Int, index: Int) {
        values[index] = value.toLong()
    }

    fun bindTo(program: SQLiteProgram) {
        // Every slot is bound, so a parameter that was never set goes to SQLite as NULL.
        for (index in 1 until values.size) {
            when (val value = values[index]) {
                null -> program.bindNull(index)
                is String -> program.bindString(index, value)
                else -> program.bindLong(index, value as Long)
            }
        }
    }

    /** Drops the bound values. */
    fun release() {
        // The SQL text stays, so the same query can be bound again.
        values.fill(null)
    }

    companion object {
        @JvmStatic
        fun acquire(argCount: Int, sql: String): SqlQuery = SqlQuery(sql, argCount)
    }
}

interface InsertAdapter {
    fun insert(record: Any?)
}
