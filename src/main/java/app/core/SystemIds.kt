/*
 * Writes SystemIdInfo rows. SystemIdInsertAdapter turns a SystemIdRecord into a bound SqlQuery and
 * executes it on the writable database. Because the table's primary key is (work_spec_id,
 * generation), a repeat insert replaces the earlier row's system_id.
 */
package app.core

import database.Database
import database.InsertAdapter
import database.SqlQuery

data class GenerationalWorkId(@JvmField val workSpecId: String?, @JvmField val generation: Int)

data class SystemIdRecord(
    @JvmField val workSpecId: String?,
    @JvmField val generation: Int,
    @JvmField val systemId: Int,
)

/** Kind 2 inserts or replaces one SystemIdInfo row. */
class SystemIdInsertAdapter(
    @JvmField val holder: MultiHolder,
    @JvmField val database: Database,
    @JvmField val kind: Int,
) : InsertAdapter {
    override fun insert(record: Any?) {
        // Anything other than a SystemIdRecord throws ClassCastException.
        val row = record as SystemIdRecord
        val query = SqlQuery.acquire(
            3,
            "INSERT OR REPLACE INTO SystemIdInfo (work_spec_id, generation, system_id) VALUES (?, ?, ?)",
        )
        // An unbound work_spec_id stays NULL.
        row.workSpecId?.let { query.bindString(1, it) }
        // bindNumber takes the value first and the 1-based index second.
        query.bindNumber(row.generation, 2)
        query.bindNumber(row.systemId, 3)
        // use closes the statement even if executeInsert throws. A null workSpecId reaches the NOT
        // NULL column, and the insert fails there.
        database.writableDatabase.compileStatement(query.sql).use { statement ->
            query.bindTo(statement)
            statement.executeInsert()
        }
    }
}

/** The table's two other statements, kinds 0 and 1; nothing here runs them. */
class SystemIdStatement(
    @JvmField val holder: MultiHolder,
    @JvmField val database: Database,
    @JvmField val kind: Int,
)
