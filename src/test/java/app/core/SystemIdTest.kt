/*
 * Checks MultiHolder as a store of SystemIdRecord rows in the SystemIdInfo table, keyed by work id
 * and generation. Reads must match both key parts. An insert on an existing key replaces the row.
 * A failing insert throws and leaves no row and no open transaction.
 */
package app.core

import android.database.sqlite.SQLiteException
import database.Database
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemIdTest {
    private val database = Database(RuntimeEnvironment.getApplication(), null)
    private val dao = MultiHolder(database)

    @Test
    fun rowsReadBackByIdAndGeneration() {
        for (id in listOf("w1", "w2")) {
            for (generation in 0..1) {
                // The system id encodes its row: w1 at generation 1 stores 11, and w2 at
                // generation 0 stores 20.
                dao.insertSystemIdInfo(SystemIdRecord(id, generation, id[1].digitToInt() * 10 + generation))
            }
        }
        assertEquals(SystemIdRecord("w1", 1, 11), dao.getSystemIdInfo(GenerationalWorkId("w1", 1)))
        assertEquals(SystemIdRecord("w2", 0, 20), dao.getSystemIdInfo(GenerationalWorkId("w2", 0)))
        // This row has the same id and generation as an existing one, and the insert replaces it
        // rather than failing.
        dao.insertSystemIdInfo(SystemIdRecord("w2", 0, 99))
        assertEquals(SystemIdRecord("w2", 0, 99), dao.getSystemIdInfo(GenerationalWorkId("w2", 0)))
    }

    @Test
    fun missingRowGivesNull() {
        dao.insertSystemIdInfo(SystemIdRecord("w1", 0, 7))
        // Only generation 0 of w1 exists, so generation 1 gives null, as do an unknown id and a
        // null id.
        assertNull(dao.getSystemIdInfo(GenerationalWorkId("w1", 1)))
        assertNull(dao.getSystemIdInfo(GenerationalWorkId("w9", 0)))
        assertNull(dao.getSystemIdInfo(GenerationalWorkId(null, 0)))
    }

    @Test
    fun failedInsertWritesNothingAndThrows() {
        assertThrows(SQLiteException::class.java) { dao.insertSystemIdInfo(SystemIdRecord(null, 0, 7)) }
        // No transaction is left open after the throw, and the table stays empty.
        assertFalse(database.writableDatabase.inTransaction())
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(database.readableDatabase, "SystemIdInfo"))
    }
}
