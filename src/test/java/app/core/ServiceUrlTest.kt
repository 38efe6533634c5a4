/*
 * Checks how MultiHolder picks a ServiceUrl. Candidates blocked until a timestamp, by name or by
 * priority, are skipped. The lowest priority number wins, and ties are drawn by weight with
 * nextInt(total weight). The draw is remembered until clear. The expected picks show the second
 * constructor argument acting as priority and the third as weight.
 */
package app.core

import android.os.SystemClock
import immutable.FixedList
import java.util.Random
import manifest.ServiceUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceUrlTest {
    private val a = ServiceUrl("a", 1, 1)
    private val b = ServiceUrl("b", 1, 3)
    private val c = ServiceUrl("c", 2, 5)

    /** Returns the given targets in turn; fails when no pick is expected. */
    private class Targets(vararg val targets: Int) : Random() {
        var calls = 0

        // With no targets left, the index runs out of range and the test fails, so Targets()
        // proves that no draw happened.
        override fun nextInt(bound: Int): Int = targets[calls++]
    }

    /**
     * Stores an expiry of now plus forMs under key in the given slot map. In these tests primary
     * is keyed by name and secondary by priority.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MultiHolder.blocked(slot: Any?, key: Any?, forMs: Long) =
        MultiHolder.putMaxTimestamp(key, SystemClock.elapsedRealtime() + forMs, slot as MutableMap<Any?, Any?>)

    @Test
    fun blockedLocationsAndPrioritiesAreSkippedUntilTheirTimeComes() {
        val holder = MultiHolder(4)
        holder.blocked(holder.primary, "a", 1000)
        // With a blocked, b is the only priority-1 candidate left, and priority 2 is passed over.
        assertSame(b, holder.pickWeighted(FixedList(a, b, c)))
        holder.blocked(holder.secondary, 1, 500)
        assertSame(c, holder.pickWeighted(FixedList(a, b, c)))
        // Robolectric's SystemClock.sleep advances its simulated clock. So the 500 ms priority
        // block ends here, while a stays blocked until 1000 ms.
        SystemClock.sleep(500)
        assertEquals(listOf(b, c), holder.filterAvailable(FixedList(a, b, c)))
        SystemClock.sleep(500)
        assertEquals(listOf(a, b, c), holder.filterAvailable(FixedList(a, b, c)))
    }

    @Test
    fun fewCandidatesNeedNoRandomPick() {
        val holder = MultiHolder(Targets())
        assertNull(holder.pickWeighted(FixedList()))
        assertSame(c, holder.pickWeighted(FixedList(c)))
        // c has priority 2, so a alone holds the best priority and no draw is needed.
        assertSame(a, holder.pickWeighted(FixedList(c, a)))
    }

    @Test
    fun bestPriorityIsPickedByWeightAndRememberedUntilClear() {
        // a and b share priority 1 with weights 1 and 3, so nextInt(4) below 1 picks a, otherwise
        // b.
        val expected = if (Random(7).nextInt(4) < 1) a else b
        // Listed in another order, the best priority still comes first.
        assertSame(expected, MultiHolder(Random(7)).pickWeighted(FixedList(c, b, a)))
        // Draw 0 falls in a's range 0..0. The second pick reuses a without drawing, so calls stays
        // 1. After clear, draw 1 falls past a into b's range 1..3.
        val random = Targets(0, 1)
        val holder = MultiHolder(random)
        assertSame(a, holder.pickWeighted(FixedList(a, b, c)))
        assertSame(a, holder.pickWeighted(FixedList(a, b, c)))
        assertEquals(1, random.calls)
        holder.clear()
        assertSame(b, holder.pickWeighted(FixedList(a, b, c)))
    }

    @Test(expected = IllegalArgumentException::class)
    fun zeroTotalWeightThrows() {
        // Both candidates weigh 0, so the best priority has no positive total to draw from.
        MultiHolder(Random()).pickWeighted(FixedList(ServiceUrl("x", 1, 0), ServiceUrl("y", 1, 0)))
    }
}
