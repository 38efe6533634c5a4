/*
 * Callback objects that read and cast slots of a MultiHolder. CompletionHook runs when a job
 * finishes: it reports the cause, closes the holder's channel and drains it. EntryLookup reads
 * names from the holder's map, FlowStage filters a response flow by type, and StateHolder keeps
 * the config that readers see.
 */
package callbacks

import app.core.MultiHolder
import client.ClientConfig
import client.ConfigResponse
import client.PluginsResponse
import client.SdkResponse
import descriptors.DeserializedClass
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

interface MessageConsumer

fun interface CompletionCallback {
    fun onComplete(cause: Throwable?)
}

/** Holds the client's present config. */
class StateHolder(config: ClientConfig) {
    @JvmField val state = State(config)

    /**
     * config is volatile, so a replacement made on one thread is seen by the next current() on
     * another.
     */
    class State(@Volatile @JvmField var config: ClientConfig) {
        fun current(): ClientConfig = config
    }
}

/** Takes the messages left in a closed channel; they are dropped. */
class UndeliveredHandler private constructor() {
    fun onUndelivered(message: Any?, cause: Throwable?) {}

    companion object {
        @JvmField
        val INSTANCE = UndeliveredHandler()
    }
}

/**
 * Kind 0: when the job completes, calls [onComplete] with the cause, closes the holder's channel
 * with it and hands each message still queued to [undelivered].
 */
class CompletionHook(
    @JvmField val onComplete: CompletionCallback?,
    @JvmField val holder: MultiHolder,
    @JvmField val undelivered: UndeliveredHandler,
    @JvmField val kind: Int,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onComplete?.onComplete(cause)
        @Suppress("UNCHECKED_CAST")
        val channel = holder.tertiary as Channel<Any?>
        // Closing before draining means no new message can slip in behind the loop; once the queue
        // is empty, the channel is closed for receive too.
        channel.close(cause)
        while (true) {
            // tryReceive fails once the queue is empty, which ends the loop. Each message is
            // handed over with the same cause.
            val result = channel.tryReceive()
            if (!result.isSuccess) {
                break
            }
            undelivered.onUndelivered(result.getOrNull(), cause)
        }
    }
}

/** Kind 10: a name to the entry of that name in the holder's map, or null. */
class EntryLookup(
    @JvmField val holder: MultiHolder,
    @JvmField val kind: Int,
    @JvmField val descriptor: DeserializedClass,
) : (Any?) -> Any? {
    /**
     * A missing name and a name mapped to null both give null.
     */
    override fun invoke(name: Any?): Any? = (holder.primary as Map<*, *>)[name]
}

/**
 * One stage of a flow: kinds 12, 8 and 11 keep only SdkResponse, ConfigResponse and
 * PluginsResponse; kinds 2, 9 and 13 pass on what they are given.
 */
class FlowStage(private val upstream: Flow<Any?>, @JvmField val kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect { value ->
            val keep = when (kind) {
                12 -> value is SdkResponse
                8 -> value is ConfigResponse
                11 -> value is PluginsResponse
                else -> true
            }
            if (keep) {
                collector.emit(value)
            }
        }
    }
}
