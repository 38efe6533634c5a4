/*
 * Checks MultiHolder's name scopes. Lookups fall back through parent scopes, and assignment writes
 * to the nearest scope that defines a name. Names marked fixed keep their value, and evaluate runs
 * statements until one yields a block-ending value. JUnit builds a fresh instance, and so an empty
 * root, for each test.
 */
package app.core

import com.google.android.gms.internal.measurement.e_2
import com.google.android.gms.internal.measurement.h_2
import com.google.android.gms.internal.measurement.n_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ScopeTest {
    private val one = n_2(1)
    private val two = n_2(2)
    private val root = MultiHolder(null, CommandRunner(null))

    /**
     * Marks a name fixed by putting true under it in the scope's quaternary map; the cast treats
     * that map as mutable.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MultiHolder.fixed(name: String) {
        (quaternary as MutableMap<Any?, Any?>)[name] = true
    }

    @Test
    fun childResolvesParentNamesAndUnknownNamesThrow() {
        root.defineLocal("x", one)
        val child = root.createChild()
        assertSame(one, child.resolve("x"))
        val error = assertThrows(IllegalArgumentException::class.java) { child.resolve("y") }
        assertEquals("y is not defined", error.message)
    }

    @Test
    fun assignWritesToNearestDefiningScope() {
        root.defineLocal("x", one)
        val child = root.createChild()
        // x is defined only in root, so assigning through the child changes root's value. z is
        // defined nowhere, so it lands in the child alone.
        child.assign("x", two)
        assertSame(two, root.resolve("x"))
        child.assign("z", one)
        assertFalse(root.isDefined("z"))
        assertSame(one, child.resolve("z"))
    }

    @Test
    fun fixedNamesStayAndNullRemoves() {
        root.defineLocal("x", one)
        root.fixed("x")
        root.defineLocal("x", two)
        root.createChild().assign("x", two)
        assertSame(one, root.resolve("x"))
        root.defineLocal("y", one)
        // Assigning null removes the name rather than storing null.
        root.assign("y", null)
        assertFalse(root.isDefined("y"))
    }

    @Test
    fun evaluateStopsAtFirstBlockEnd() {
        val done = h_2(one)
        assertSame(two, root.evaluate(e_2(one, two)))
        // The h_2 itself comes back, not its inner value, and n_2(3) is never reached. An empty
        // list gives the undefined n_2.b.
        assertSame(done, root.evaluate(e_2(two, done, n_2(3))))
        assertSame(n_2.b, root.evaluate(e_2()))
        assertSame(one, root.evaluateNode(one))
    }
}
