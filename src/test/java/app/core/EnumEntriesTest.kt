/*
 * Checks how a holder built from a DeserializedClass exposes enum entries. Primary maps resolved
 * names to entries, secondary is a memoized lookup, and tertiary is a lazily computed name set.
 * The lookup and the set keep what they first computed.
 */
package app.core

import descriptors.DeserializedClass
import naming.NameTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import proto.EnumEntryProto
import storage.LockingStorage

class EnumEntriesTest {
    private val red = EnumEntryProto(0)
    private val green = EnumEntryProto(1)
    private val blue = EnumEntryProto(2)

    /**
     * The name table repeats "RED" at index 3, so an entry naming 3 collides with one naming 0.
     */
    private fun holder(vararg entries: EnumEntryProto) = MultiHolder(
        DeserializedClass(
            DeserializedClass.ClassProto(entries.toList()),
            DeserializedClass.Context(NameTable(listOf("RED", "GREEN", "BLUE", "RED")), LockingStorage()),
        ),
    )

    @Suppress("UNCHECKED_CAST")
    private val MultiHolder.entries get() = primary as MutableMap<Any?, Any?>

    @Test
    fun entriesAreMappedByResolvedName() {
        assertEquals(listOf("RED", "GREEN", "BLUE"), holder(red, green, blue).entries.keys.toList())
        val later = EnumEntryProto(3)
        // The later entry wins the shared name.
        assertSame(later, holder(red, later).entries["RED"])
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun lookupIsComputedOncePerName() {
        val holder = holder(red, green)
        val lookup = holder.secondary as (Any?) -> Any?
        assertSame(red, lookup("RED"))
        assertNull(lookup("BLUE"))
        holder.entries.remove("RED")
        holder.entries["BLUE"] = blue
        // Cached results survive map edits: RED still gives red and BLUE still gives null, while
        // GREEN, not yet asked for, reads the map now.
        assertSame(red, lookup("RED"))
        assertNull(lookup("BLUE"))
        assertSame(green, lookup("GREEN"))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun namesAreComputedOnFirstRead() {
        val holder = holder(red, green)
        val names = holder.tertiary as () -> Any?
        holder.entries["BLUE"] = blue
        assertEquals(setOf("RED", "GREEN", "BLUE"), names())
        holder.entries.clear()
        // The set was copied on first read, so clearing the map afterward leaves it whole.
        assertEquals(setOf("RED", "GREEN", "BLUE"), names())
    }
}
