package app.core

import database.Database
import database.InsertAdapter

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
        val row = record as SystemIdRecord
        database.writableDatabase.compileStatement(
            "INSERT OR REPLACE INTO SystemIdInfo (work_spec_id, generation, system_id) VALUES (?, ?, ?)",
        ).use { statement ->
            if (row.workSpecId == null) {
                statement.bindNull(1)
            } else {
                statement.bindString(1, row.workSpecId)
            }
            statement.bindLong(2, row.generation.toLong())
            statement.bindLong(3, row.systemId.toLong())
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
