/*
 * Checks what MultiHolder builds from each kind of input. Emoji metadata becomes a char array and
 * a glyph tree, and an EventSource feeds a set. The shared instance carries an engine loader and a
 * worker pool, and a DartRunner gets a channel handler. Sources feed fresh UploadInitializers, and
 * completing a scope's job closes a channel.
 */
package app.core

import callbacks.CompletionCallback
import context.ContextKeys
import dart.DartRunner
import emoji.GlyphNode
import emojimeta.MetadataList
import events.EventSource
import flows.FlowUtil
import handlers.CallHandler
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import jni.JniFactory
import jobs.CoroutineJob
import jobs.Scope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import loader.EngineLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import persistence.EventStore
import provider.Source
import scheduling.UploadInitializer
import scheduling.WorkScheduler
import synchronization.SyncGuard
import kotlin.coroutines.EmptyCoroutineContext

class HolderJobsTest {
    @Test
    fun emojiMetadataFillsIdsAndTree() {
        // Entries one and two share the prefix 0x1F468 0x200D, so the tree must reuse nodes and
        // put glyphs at different depths.
        val codepoints = arrayOf(intArrayOf(0x1F600), intArrayOf(0x1F468, 0x200D), intArrayOf(0x1F468, 0x200D, 0x1F469))
        val holder = MultiHolder(null, MetadataList(intArrayOf(0x1F600, 0x1F601, 0x1F602), codepoints))
        val chars = holder.secondary as CharArray
        for (index in 0..2) {
            // Each id is outside the 16-bit range, so it takes a surrogate pair: two chars per
            // entry, starting at index * 2.
            assertEquals(String(Character.toChars(0x1F600 + index)), String(chars, index * 2, 2))
            var node = holder.tertiary as GlyphNode
            for (codepoint in codepoints[index]) {
                node = node.children[codepoint]!!
            }
            assertEquals(0x1F600 + index, node.glyph!!.id())
        }
    }

    @Test
    fun emojiEntryWithoutCodepointsIsRejected() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            MultiHolder(null, MetadataList(intArrayOf(0x1F600), arrayOf(IntArray(0))))
        }
        // An entry with no codepoints is refused while the holder is built, with this exact
        // message.
        assertEquals("invalid metadata codepoint length", error.message)
    }

    @Test
    fun sourceEventsAfterRegistrationReachTheSet() {
        val source = EventSource()
        // This event is fired before the holder registers its listener, so it must not reach the
        // set.
        source.fire("early")
        val holder = MultiHolder(source, null)
        source.fire("one")
        source.fire("two")
        assertEquals(setOf("one", "two"), holder.primary)
    }

    @Test
    fun sharedEngineHolderRunsWorkOnFactoryThreads() {
        val holder = MultiHolder.getInstance()
        assertSame(holder, MultiHolder.getInstance())
        assertTrue(holder.primary is EngineLoader)
        assertTrue(holder.tertiary is JniFactory)
        // The task reports the name of the pool thread that ran it.
        val name = (holder.quaternary as ExecutorService).submit<String> { Thread.currentThread().name }.get()
        assertTrue(name, name.startsWith("worker-"))
    }

    @Test
    fun deferredComponentCallsReachTheHandlerAndGetNoReply() {
        val runner = DartRunner()
        val holder = MultiHolder(runner)
        assertTrue(holder.quaternary is CallHandler)
        var replies = 0
        // Only the deferred-component channel has a handler; the other channel is refused, and the
        // handler never replies.
        assertTrue(runner.dispatch("flutter/deferredcomponent", "installDeferredComponent") { replies++ })
        assertFalse(runner.dispatch("flutter/other", "installDeferredComponent") { replies++ })
        assertEquals(0, replies)
    }

    @Test
    fun getMakesANewInitializerFromTheSources() {
        val made = ArrayList<Any>()
        // Each source records what it makes, so made lists every created object in creation order.
        fun source(make: () -> Any) = Source { make().also { made.add(it) } }
        val factory = MultiHolder(
            source { Executor { it.run() } },
            source { object : EventStore {} },
            source { object : WorkScheduler {} },
            source { object : SyncGuard {} },
            0,
        )
        val first = factory.get() as UploadInitializer
        val second = factory.get() as UploadInitializer
        val held = listOf(first, second).flatMap { listOf(it.executor, it.store, it.scheduler, it.guard) }
        // Equality proves each get calls all four sources once, in field order, and caches
        // nothing.
        assertEquals(made, held)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun completingTheScopeJobClosesTheChannel() {
        val causes = ArrayList<Throwable?>()
        val scope = FlowUtil.createScope(EmptyCoroutineContext)
        val holder = MultiHolder(scope, CompletionCallback { causes.add(it) }, null)
        val channel = holder.tertiary as Channel<Any?>
        // One message is left queued, so the hook has something to drain.
        channel.trySend("left")
        val cause = CancellationException("stop")
        (scope.context()[ContextKeys.JOB] as CoroutineJob).cancel(cause)
        assertEquals(listOf(cause), causes)
        assertTrue(channel.isClosedForSend)
        // The channel is closed for receive only because the hook drained "left"; a closed channel
        // with queued messages still allows receiving.
        assertTrue(channel.isClosedForReceive)
    }

    @Test
    fun scopeWithoutJobRegistersNothing() {
        var called = false
        // A Scope made directly keeps EmptyCoroutineContext, which has no job to attach a hook to.
        MultiHolder(Scope(EmptyCoroutineContext), CompletionCallback { called = true }, null)
        assertFalse(called)
    }
}
