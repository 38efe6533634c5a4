/*
 * Holds four untyped slots whose roles are fixed by kind, which each constructor sets. Depending
 * on kind, the slots serve as a compressed bitmap-subtitle parser (5), an endpoint picker with
 * expiring exclusions (4), a chain of evaluator scopes (8), access to SystemIdInfo rows (0), a
 * client that sends token-bearing requests (11), and several wiring roles. Each method casts the
 * slots to the types its kind's constructor stored, so it only works on a holder of that kind. The
 * companion keeps a lazily built kind-13 singleton and the timestamp-map helpers used by the
 * endpoint picker.
 */
package app.core

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.util.Pair

import atomic.AtomicCounter

import callbacks.CompletionCallback
import callbacks.CompletionHook
import callbacks.EntryLookup
import callbacks.FlowStage
import callbacks.MessageConsumer
import callbacks.StateHolder
import callbacks.UndeliveredHandler

import channels.PlatformChannel
import channels.StandardCodec

import checks.Shortcuts

import client.ClientConfig
import client.ClientExceptionHandler
import client.ConfigRequest
import client.ConfigResponse
import client.PluginsRequest
import client.PluginsResponse
import client.ReadyRequest
import client.SdkRequest
import client.SdkResponse

import collections.CollectionUtil

import com.google.android.gms.internal.measurement.e_2
import com.google.android.gms.internal.measurement.h_2
import com.google.android.gms.internal.measurement.n_2

import common.Shared

import context.ContextKeys

import cues.SubtitleCue

import cursors.Cursors

import dart.DartRunner

import database.Database
import database.InsertAdapter
import database.SqlQuery

import descriptors.DeserializedClass

import emoji.EmojiGlyph
import emoji.GlyphNode

import emojimeta.MetadataList

import events.EventSource

import factory.InstanceFactory

import flows.FlowUtil

import handlers.CallHandler

import helpers.Bridge

import imagecues.BitmapCueBuilder

import immutable.FixedList

import io.flutter.embedding.engine.FlutterJNI

import iterables.IterableUtil

import java.nio.channels.SocketChannel
import java.util.Arrays
import java.util.Collections
import java.util.Random
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.DataFormatException
import java.util.zip.Inflater

import javax.net.ssl.SSLEngine

import jni.JniFactory

import jobs.CoroutineJob
import jobs.JobHandle
import jobs.Schedulers
import jobs.Scope

import kotlinx.coroutines.channels.Channel

import lazyvalues.EntryNames

import listeners.SourceListener

import loader.EngineLoader

import manifest.ServiceUrl

import media.ByteParser
import media.CommonUtil
import media.Sink

import persistence.EventStore

import plugin.PluginCallback

import provider.Source

import scheduling.UploadInitializer
import scheduling.WorkScheduler

import shared.UrlComparator
import shared.WorkerThreadFactory

import sockets.ConnectionOwner

import storage.LazyValue

import streams.EventStream

import subtitles.CueParser
import subtitles.LegacySubtitle
import subtitles.ParseOptions
import subtitles.TimedCues

import synchronization.SyncGuard

import unnamed.Guards

/**
 * Shared holder whose four slots take different roles depending on [kind].
 */
class MultiHolder(
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
    @JvmField var tertiary: Any?,
    @JvmField var quaternary: Any?,
    @JvmField var kind: Int,
) : CueParser, InstanceFactory {

    // Kinds other than 5 and 6 fall back to the random-backed exclusion setup.
    constructor(kind: Int) : this(
        when (kind) {
            // For kind 5, primary is the input reader, secondary the inflate output buffer,
            // tertiary the cue builder that parse resets per call, and quaternary the Inflater,
            // which parse creates on first use.
            5 -> ByteParser()
            6 -> null
            else -> HashMap<Any?, Any?>()
        },
        when (kind) {
            5 -> ByteParser()
            6 -> ArrayList<Any?>()
            else -> HashMap<Any?, Any?>()
        },
        when (kind) {
            5 -> BitmapCueBuilder()
            6 -> null
            else -> HashMap<Any?, Any?>()
        },
        when (kind) {
            5 -> null
            6 -> ""
            else -> Random()
        },
        when (kind) {
            5, 6 -> kind
            else -> 4
        },
    )

    /**
     * Kind 13, built by getInstance: primary holds the engine loader, tertiary the JNI factory,
     * quaternary the executor service, and secondary stays null.
     */
    constructor(
        loader: EngineLoader?,
        factory: JniFactory?,
        service: ExecutorService?,
    ) : this(loader, null, factory, service, 13)

    /**
     * Kind 3: secondary holds two chars per metadata entry and tertiary a GlyphNode tree. The body
     * fills both for every entry before the holder is used. With 10 entries the char array has 20
     * slots.
     */
    constructor(
        typeface: Typeface?,
        metadata: MetadataList,
    ) : this(
        metadata,
        CharArray(metadata.entryCount() * 2),
        GlyphNode(1024),
        typeface,
        3,
    ) {
        // Metadata entries are walked in order, so entry i always owns chars 2i and 2i+1.
        val count: Int = metadata.entryCount()
        var index = 0
        while (index < count) {
            // The glyph is built with this holder, and by then secondary and tertiary already hold
            // the arrays created by the primary constructor.
            val glyph = EmojiGlyph(this, index)
            // toChars writes one char, or two for a supplementary code point, at offset index*2.
            // This relies on the two-char stride per entry.
            Character.toChars(glyph.id(), secondary as CharArray, index * 2)
            // An entry with no code points would give an end index of -1 in the put call below, so
            // it is rejected first.
            Shortcuts.require("invalid metadata codepoint length", glyph.codepointCount() > 0)
            (tertiary as GlyphNode).put(glyph, 0, glyph.codepointCount() - 1)
            index++
        }
    }

    constructor(
        text: String?,
        parts: Array<String>?,
        extra: String?,
        callback: PluginCallback?,
    ) : this(text, parts, callback, extra, 15)

    /**
     * Kind 14 starts with all slots null. The body then fills them, so the handler already refers
     * to this holder when the channel is bound.
     */
    constructor(executor: DartRunner?) : this(null, null, null, null, 14) {
        val handler = CallHandler(3, this)
        quaternary = handler
        // The call handler is attached only after the channel is stored in primary, so handler
        // callbacks can reach the channel through this holder.
        val channel = PlatformChannel(executor, "flutter/deferredcomponent", StandardCodec.INSTANCE, null)
        primary = channel
        channel.setCallHandler(handler)
        // Calling getInstance here makes sure the shared kind-13 singleton exists before this
        // holder finishes building.
        Guards.touch(getInstance().secondary)
        secondary = null
        tertiary = HashMap<Any?, Any?>()
    }

    /**
     * Kind 9: primary is an empty set, secondary the runner, tertiary the event source, and
     * quaternary the listener that the body registers.
     */
    constructor(
        source: EventSource,
        runner: CommandRunner?,
    ) : this(HashSet<Any?>(), runner, source, null, 9) {
        // The listener is registered after delegation finishes, so it sees a holder whose slots
        // are already set.
        val listener = SourceListener(0, this)
        quaternary = listener
        source.addListener(listener)
    }

    /**
     * Kind 8 scope: primary is the parent scope (null for the root), secondary the shared runner,
     * tertiary the name-to-value map, and quaternary the map of names that defineLocal and assign
     * leave untouched.
     */
    constructor(
        parent: MultiHolder?,
        runner: CommandRunner?,
    ) : this(parent, runner, HashMap<Any?, Any?>(), HashMap<Any?, Any?>(), 8)

    /**
     * Kind 4: primary maps service locations to expiry times, secondary maps priorities to expiry
     * times, tertiary caches choices per candidate key, and quaternary is the random source for
     * weighted picks.
     */
    constructor(random: Random) : this(
        HashMap<Any?, Any?>(),
        HashMap<Any?, Any?>(),
        HashMap<Any?, Any?>(),
        random,
        4,
    )

    /**
     * Kind 12 keeps the socket channel in primary, the SSL engine in tertiary and the connection
     * owner in quaternary.
     */
    constructor(
        owner: ConnectionOwner?,
        channel: SocketChannel?,
        engine: SSLEngine?,
    ) : this(channel, null, engine, owner, 12)

    /**
     * Kind 0: the insert adapter and both statements get this holder and the database, and the
     * database stays in primary for the query methods.
     */
    constructor(database: Database) : this(database, null, null, null, 0) {
        secondary = SystemIdInsertAdapter(this, database, 2)
        tertiary = SystemIdStatement(this, database, 0)
        quaternary = SystemIdStatement(this, database, 1)
    }

    /**
     * Kind 18 indexes a class descriptor's enum entries by resolved name. It also sets up a
     * memoized nullable lookup and a lazily computed list of names.
     */
    constructor(descriptor: DeserializedClass) : this(null, null, null, descriptor, 18) {
        val enumEntryList = descriptor.classProto.enumEntryList
        // The map is sized from the entry count (10 when the size is unknown) and never below 16.
        // Duplicate resolved names keep the last entry.
        val capacity = Shared.mapCapacity(CollectionUtil.sizeOrDefault(enumEntryList, 10))
        val map = LinkedHashMap<Any?, Any?>(if (capacity < 16) 16 else capacity)
        for (entry in enumEntryList) {
            map[Shortcuts.resolveName(descriptor.context.nameResolver, entry.name)] = entry
        }
        primary = map
        val storage = descriptor.context.storage()
        // The lookup is wrapped by the descriptor's storage, so the result for each key is
        // computed once and cached, nulls included.
        val lookup = EntryLookup(this, 10, descriptor)
        secondary = storage.memoizeNullable(lookup)
        val namesStorage = descriptor.context.storage()
        val names = EntryNames(2, this)
        tertiary = LazyValue(namesStorage, names)
    }

    /**
     * Kind 11 client: primary is the runner, secondary the state holder, tertiary an exception
     * handler, and quaternary a coroutine scope on the background scheduler.
     */
    constructor(
        runner: CommandRunner?,
        state: StateHolder?,
    ) : this(runner, state, null, null, 11) {
        val handler = ClientExceptionHandler(3)
        tertiary = handler
        // Scope errors go to the handler stored in tertiary, because it is added to the scope
        // context.
        quaternary = FlowUtil.createScope(Schedulers.background.plus(handler))
    }

    /**
     * Kind 2: primary is the scope, secondary the message consumer, tertiary an unbounded channel,
     * and quaternary a counter starting at zero.
     */
    constructor(scope: Scope, onComplete: CompletionCallback?, consumeMessage: MessageConsumer?) : this(
        scope,
        consumeMessage,
        Channel<Any?>(Channel.UNLIMITED),
        AtomicCounter(0),
        2,
    ) {
        val undelivered = UndeliveredHandler.INSTANCE
        // The completion hook is attached only when the scope context carries a job. Without one,
        // onComplete is never registered.
        val job = (primary as Scope).context().get(ContextKeys.JOB) as JobHandle?
        if (job != null) {
            val hook = CompletionHook(onComplete, this, undelivered, 0)
            (job as CoroutineJob).onCompletion(hook)
        }
    }

    /**
     * Only kind 4 holders clear their state here, emptying both exclusion maps and the choice
     * cache. For every other kind this does nothing.
     */
    override fun clear() {
        if (kind == 4) {
            (primary as MutableMap<*, *>).clear()
            (secondary as MutableMap<*, *>).clear()
            (tertiary as MutableMap<*, *>).clear()
        }
    }

    /**
     * Decodes one block into a single TimedCues list sent to output. The input is inflated first
     * if it starts with the marker byte. The block is then read as a series of sections, each with
     * a 1-byte type and a 2-byte length.
     */
    override fun parse(data: ByteArray, offset: Int, length: Int, options: ParseOptions, output: Sink) {
        (primary as ByteParser).setData(offset + length, data)
        (primary as ByteParser).setPosition(offset)
        // buffer is the same reader as primary. If inflation succeeds, it is re-pointed at the
        // inflated bytes, and the section loop below reads those instead.
        val buffer = primary as ByteParser
        // A leading 0x78 byte marks zlib-compressed input.
        if (buffer.limit - buffer.position > 0 && buffer.peekUnsignedByte() == 120) {
            // The Inflater is kept in quaternary, so later calls reuse it. It is reset in the
            // finally block after every use.
            if (quaternary == null) {
                quaternary = Inflater()
            }
            val inflated = secondary as ByteParser
            var inflater = quaternary as Inflater?
            val bytesLeft = buffer.limit - buffer.position
            var didInflate = false
            if (bytesLeft > 0) {
                // The output buffer starts at twice the compressed size when smaller. For 300
                // compressed bytes it grows to at least 600.
                if (inflated.data.size < bytesLeft) {
                    inflated.ensureCapacity(bytesLeft * 2)
                }
                if (inflater == null) {
                    inflater = Inflater()
                }
                val input = buffer.data
                val inputPosition = buffer.position
                // Only the part between position and limit is compressed input. Bytes before
                // offset are never fed to the inflater.
                inflater.setInput(input, inputPosition, buffer.limit - inputPosition)
                var outputLength = 0
                try {
                    while (true) {
                        val target = inflated.data
                        // Each pass fills the free tail of the output buffer, and outputLength
                        // adds up the bytes written over all passes.
                        outputLength += inflater.inflate(target, outputLength, target.size - outputLength)
                        if (inflater.finished()) {
                            inflated.setLimit(outputLength)
                            didInflate = true
                            break
                        }
                        // If the stream stops early for lack of input or a dictionary, didInflate
                        // stays false and the original bytes are parsed as they are.
                        if (inflater.needsDictionary() || inflater.needsInput()) {
                            break
                        }
                        val current = inflated.data
                        // A full buffer is doubled before the next pass, so inflate always has
                        // room to write.
                        if (outputLength == current.size) {
                            inflated.ensureCapacity(current.size * 2)
                        }
                    }
                } catch (e: DataFormatException) {
                    // Corrupt data leaves the input as it is.
                } finally {
                    // The reset runs whether inflation finished, stalled or threw, so the next
                    // call starts with a fresh stream.
                    inflater.reset()
                }
            }
            if (didInflate) {
                // After this, primary reads directly from secondary's array up to the inflated
                // length. The next parse call re-points primary at new input.
                buffer.setData(inflated.limit, inflated.data)
            }
        }
        // The builder is cleared at the start of each call, so partial state from an earlier block
        // never carries into this one.
        val cueBuilder = tertiary as BitmapCueBuilder
        cueBuilder.planeWidth = 0
        cueBuilder.planeHeight = 0
        cueBuilder.bitmapX = 0
        cueBuilder.bitmapY = 0
        cueBuilder.bitmapWidth = 0
        cueBuilder.bitmapHeight = 0
        cueBuilder.bitmapData.reset(0)
        cueBuilder.colorsSet = false
        val cues = ArrayList<Any?>()
        // Each pass handles one section. Fewer than 3 remaining bytes cannot hold a section
        // header, so the loop stops.
        while (true) {
            val segments = primary as ByteParser
            val limit = segments.limit
            if (limit - segments.position < 3) {
                break
            }
            val builder = tertiary as BitmapCueBuilder
            val sectionType = segments.readUnsignedByte()
            var sectionLength = segments.readUnsignedShort()
            // nextSection is the position just past this section's data, and the reader jumps
            // there after each section no matter how much of the section was read.
            val nextSection = segments.position + sectionLength
            val cue: SubtitleCue?
            if (nextSection > limit) {
                segments.setPosition(limit)
                cue = null
            } else {
                if (sectionType != 128) {
                    when (sectionType) {
                        // Palette: YCrCb entries converted to ARGB.
                        20 -> run palette@{
                            // The body must be 2 header bytes plus 5-byte entries. A length of 12
                            // passes (12 % 5 == 2), while 13 makes the section ignored.
                            if (sectionLength % 5 != 2) {
                                return@palette
                            }
                            segments.skipBytes(2)
                            val palette = builder.colors
                            Arrays.fill(palette, 0)
                            // For a length of 12 this gives 2 entries, since integer division
                            // drops the 2 header bytes.
                            val entryCount = sectionLength / 5
                            for (entry in 0 until entryCount) {
                                val index = segments.readUnsignedByte()
                                val luma = segments.readUnsignedByte()
                                val colorR = segments.readUnsignedByte()
                                val colorB = segments.readUnsignedByte()
                                val alpha = segments.readUnsignedByte()
                                // Worked example: Y=128, Cr=128, Cb=128 gives cr=cb=0, so red,
                                // green and blue are all 128, a mid grey with the entry's alpha in
                                // the top byte.
                                val y = luma.toDouble()
                                val cr = (colorR - 128).toDouble()
                                val cb = (colorB - 128).toDouble()
                                // Each channel is clamped to 0..255 before shifting, so
                                // out-of-range results never spill into the neighbouring channel.
                                val red = (CommonUtil.constrain((1.402 * cr + y).toInt(), 0, 255) shl 16) or (alpha shl 24)
                                palette[index] = (CommonUtil.constrain((y - 0.34414 * cb - cr * 0.71414).toInt(), 0, 255) shl 8) or
                                    red or
                                    CommonUtil.constrain((cb * 1.772 + y).toInt(), 0, 255)
                            }
                            builder.colorsSet = true
                        }
                        // Bitmap data, possibly split over several sections.
                        21 -> run bitmap@{
                            if (sectionLength < 4) {
                                return@bitmap
                            }
                            // After three skipped bytes, the flag byte's top bit marks the first
                            // section of a bitmap. Only that section carries the size header.
                            segments.skipBytes(3)
                            val isBaseSection = (0x80 and segments.readUnsignedByte()) != 0
                            sectionLength -= 4
                            val bitmapData = builder.bitmapData
                            if (isBaseSection) {
                                if (sectionLength < 7) {
                                    return@bitmap
                                }
                                // The 24-bit total counts the 4 bytes of width and height, which
                                // are taken off before the data buffer is sized.
                                var totalLength = segments.readUnsignedInt24()
                                if (totalLength < 4) {
                                    return@bitmap
                                }
                                builder.bitmapWidth = segments.readUnsignedShort()
                                builder.bitmapHeight = segments.readUnsignedShort()
                                // With a total of 104, the data buffer is reset to 100 bytes. The
                                // section length drops by 7 for the 3 length bytes and 4 size
                                // bytes read.
                                totalLength -= 4
                                bitmapData.reset(totalLength)
                                sectionLength -= 7
                            }
                            val position = bitmapData.position
                            val dataLimit = bitmapData.limit
                            // Later sections append where the previous one stopped, and bytes
                            // beyond the declared total are dropped by the min below.
                            if (position < dataLimit && sectionLength > 0) {
                                // The buffer position advances by what was copied. Once position
                                // equals limit, the bitmap counts as complete.
                                val bytesToRead = Math.min(sectionLength, dataLimit - position)
                                segments.readBytes(bitmapData.data, position, bytesToRead)
                                bitmapData.setPosition(position + bytesToRead)
                            }
                        }
                        // Plane size and bitmap placement.
                        22 -> run placement@{
                            if (sectionLength < 19) {
                                return@placement
                            }
                            builder.planeWidth = segments.readUnsignedShort()
                            builder.planeHeight = segments.readUnsignedShort()
                            segments.skipBytes(11)
                            builder.bitmapX = segments.readUnsignedShort()
                            builder.bitmapY = segments.readUnsignedShort()
                        }
                        else -> {}
                    }
                    cue = null
                } else {
                    // A cue is built only when plane size, bitmap size, complete bitmap data and a
                    // palette are all present. Otherwise the section yields nothing.
                    val planeWidth = builder.planeWidth
                    val bitmapData = builder.bitmapData
                    if (planeWidth != 0 && builder.planeHeight != 0 && builder.bitmapWidth != 0 &&
                        builder.bitmapHeight != 0 && bitmapData.limit != 0 &&
                        bitmapData.position == bitmapData.limit && builder.colorsSet
                    ) {
                        // The position is rewound so the collected bytes are read again from the
                        // start as run-length codes.
                        bitmapData.setPosition(0)
                        val pixelCount = builder.bitmapWidth * builder.bitmapHeight
                        val argbBitmapData = IntArray(pixelCount)
                        var pixelIndex = 0
                        // Run-length decoding of palette indices.
                        while (pixelIndex < pixelCount) {
                            // A non-zero byte paints one pixel with that palette entry. A zero
                            // byte starts an escape code.
                            val colorIndex = bitmapData.readUnsignedByte()
                            val palette = builder.colors
                            val next: Int
                            if (colorIndex != 0) {
                                next = pixelIndex + 1
                                argbBitmapData[pixelIndex] = palette[colorIndex]
                            } else {
                                // An escape followed by zero paints nothing and just moves on to
                                // the next byte.
                                val switchBits = bitmapData.readUnsignedByte()
                                if (switchBits == 0) {
                                    continue
                                }
                                // Bit 0x40 picks a 14-bit run length. For example, 0x45 followed
                                // by 0x10 gives (5 << 8) | 16 = 1296 pixels.
                                val runLength = if ((switchBits and 0x40) == 0) {
                                    switchBits and 0x3f
                                } else {
                                    ((switchBits and 0x3f) shl 8) or bitmapData.readUnsignedByte()
                                }
                                // Bit 0x80 means an explicit palette index follows. Without it the
                                // run uses palette entry 0.
                                val color = if ((switchBits and 0x80) == 0) palette[0] else palette[bitmapData.readUnsignedByte()]
                                // Runs are cut at the pixel count, so an overlong run cannot write
                                // past the array.
                                next = Math.min(runLength + pixelIndex, pixelCount)
                                Arrays.fill(argbBitmapData, pixelIndex, next, color)
                            }
                            pixelIndex = next
                        }
                        val bitmap = Bitmap.createBitmap(
                            argbBitmapData,
                            builder.bitmapWidth,
                            builder.bitmapHeight,
                            Bitmap.Config.ARGB_8888,
                        )
                        // Position and size are stored as fractions of the plane. On a 1920x1080
                        // plane, a 960-wide bitmap at x=480 gives position 0.25 and width 0.5.
                        val bitmapX = builder.bitmapX.toFloat()
                        val planeW = builder.planeWidth.toFloat()
                        val bitmapY = builder.bitmapY.toFloat()
                        val planeH = builder.planeHeight.toFloat()
                        val sizeX = builder.bitmapWidth / planeW
                        val sizeY = builder.bitmapHeight / planeH
                        cue = SubtitleCue(
                            null, null, null, bitmap, bitmapY / planeH, 0, 0, bitmapX / planeW, 0, Int.MIN_VALUE,
                            -Float.MAX_VALUE, sizeX, sizeY, false, Color.BLACK, Int.MIN_VALUE, 0.0f,
                        )
                    } else {
                        cue = null
                    }
                    builder.planeWidth = 0
                    builder.planeHeight = 0
                    builder.bitmapX = 0
                    builder.bitmapY = 0
                    builder.bitmapWidth = 0
                    builder.bitmapHeight = 0
                    bitmapData.reset(0)
                    builder.colorsSet = false
                }
                // Moving to nextSection keeps the reader aligned even when a handler read less
                // than the declared length.
                segments.setPosition(nextSection)
            }
            if (cue != null) {
                cues.add(cue)
            }
        }
        // All cues found in this block go out together in one call, which is made even when the
        // list is empty.
        output.accept(TimedCues(cues, -9223372036854775807L, -9223372036854775807L))
    }

    override fun parseToLegacy(data: ByteArray, offset: Int, length: Int): LegacySubtitle =
        Bridge.toLegacySubtitle(this, data, offset, length)

    /**
     * Sends a ready request with the current config's token and waits for it to be done. It
     * returns true once that wait ends.
     */
    suspend fun awaitReady(): Boolean {
        val config = (secondary as StateHolder).state.current() as ClientConfig
        (primary as CommandRunner).send(ReadyRequest(config.token)).awaitDone()
        return true
    }

    override fun getType(): Int = 2

    /**
     * Purges exclusions that have expired as of now, then keeps the candidates whose location and
     * priority are both free of any remaining exclusion.
     */
    fun filterAvailable(items: FixedList): ArrayList<Any?> {
        val elapsedRealtime: Long = SystemClock.elapsedRealtime()
        // Both maps are purged before any lookup, so an exclusion that reached its expiry time no
        // longer hides a candidate.
        removeExpired(elapsedRealtime, primary as MutableMap<Any?, Any?>)
        removeExpired(elapsedRealtime, secondary as MutableMap<Any?, Any?>)
        val available = ArrayList<Any?>()
        // Input order is kept, and pickWeighted relies on this list before it sorts it.
        for (index in 0 until items.size) {
            val url = items[index] as ServiceUrl
            if (!(primary as MutableMap<Any?, Any?>).containsKey(url.serviceLocation) &&
                !(secondary as MutableMap<Any?, Any?>).containsKey(url.priority)
            ) {
                available.add(url)
            }
        }
        return available
    }

    /**
     * Each call pulls fresh values from the four sources and builds a new UploadInitializer.
     * Nothing is cached between calls.
     */
    override fun get(): Any {
        val executor = (primary as Source).get() as Executor
        val store = (secondary as Source).get() as EventStore
        val scheduler = (tertiary as Source).get() as WorkScheduler
        val guard = (quaternary as Source).get() as SyncGuard
        return UploadInitializer(executor, store, scheduler, guard)
    }

    /**
     * The request path is the host with "/sdk" joined on unless mode is 2, in which case the host
     * is used as it is.
     */
    suspend fun loadSdk(): Any? {
        val config = (secondary as StateHolder).state.current() as ClientConfig
        val runner = primary as CommandRunner
        val token = config.token
        val mode = config.mode
        val host = config.host
        // Example: host "h" with mode 1 gives Bridge.join("h", "/sdk"). With mode 2 the path is
        // simply "h".
        val path = if (mode != 2) Bridge.join(host, "/sdk") else host
        val id = config.id
        runner.send(SdkRequest(id, path, token)).awaitDone()
        // The response stream is taken from the runner's receiver only after the send has
        // completed.
        val receiver = (primary as CommandRunner).receiver as SlotHolder
        val events = FlowUtil.observe(receiver.fourth as EventStream)
        // The first event that passes both stages is cast to SdkResponse, and its value is
        // returned.
        return (FlowUtil.awaitFirst(FlowStage(FlowStage(events, 12), 2)) as SdkResponse).value
    }

    /**
     * Same sequence as loadSdk, with a config request, different stage codes and a ConfigResponse
     * result.
     */
    suspend fun loadConfig(): Any? {
        val config = (secondary as StateHolder).state.current() as ClientConfig
        (primary as CommandRunner).send(ConfigRequest(config.token)).awaitDone()
        val receiver = (primary as CommandRunner).receiver as SlotHolder
        val events = FlowUtil.observe(receiver.fourth as EventStream)
        return (FlowUtil.awaitFirst(FlowStage(FlowStage(events, 8), 9)) as ConfigResponse).value
    }

    /**
     * Same sequence as loadConfig, with a plugins request, its own stage codes and a
     * PluginsResponse result.
     */
    suspend fun loadPlugins(): Any? {
        val config = (secondary as StateHolder).state.current() as ClientConfig
        (primary as CommandRunner).send(PluginsRequest(config.token)).awaitDone()
        val receiver = (primary as CommandRunner).receiver as SlotHolder
        val events = FlowUtil.observe(receiver.fourth as EventStream)
        return (FlowUtil.awaitFirst(FlowStage(FlowStage(events, 11), 13)) as PluginsResponse).value
    }

    companion object {
        @JvmField
        var instance: MultiHolder? = null

        /**
         * Stores the later of the new and existing timestamps, so an exclusion is never shortened.
         * With 5000 already stored, putting 3000 leaves 5000.
         */
        @JvmStatic
        fun putMaxTimestamp(
            key: Any?,
            timestamp: Long,
            map: MutableMap<Any?, Any?>,
        ) {
            var timestamp = timestamp
            // Existing values are cast to Long, so this map must only ever hold Long values.
            if (map.containsKey(key)) {
                val existingTimestamp: Long = map[key] as Long
                timestamp = Math.max(timestamp, existingTimestamp)
            }
            map[key] = timestamp
        }

        /**
         * Builds the kind-13 singleton on first call and returns the same holder afterwards.
         */
        @JvmStatic
        fun getInstance(): MultiHolder {
            // Slots still unset are filled in a fixed order, because the engine loader needs the
            // executor service created just before it.
            if (instance == null) {
                val builder = SlotHolder()
                if (builder.third == null) {
                    builder.third = JniFactory()
                }
                if (builder.fourth == null) {
                    builder.fourth = Executors.newCachedThreadPool(WorkerThreadFactory(builder, 0))
                }
                if (builder.first == null) {
                    val jni = FlutterJNI()
                    val service = builder.fourth as ExecutorService
                    builder.first = EngineLoader(jni, service)
                }
                val loader = builder.first as EngineLoader
                Guards.touch(builder.second)
                val factory = builder.third as JniFactory
                val service = builder.fourth as ExecutorService
                // The singleton is assigned before returning, so later calls skip construction.
                instance = MultiHolder(loader, factory, service)
            }
            return instance!!
        }

        /**
         * Removes every entry whose timestamp is at or before the given time. An entry equal to
         * now counts as expired.
         */
        @JvmStatic
        fun removeExpired(
            timestamp: Long,
            map: MutableMap<Any?, Any?>,
        ) {
            // Keys are gathered first and removed afterwards, because removing from a HashMap
            // while iterating its entry set fails.
            val expired = ArrayList<Any?>()
            for (entry in map.entries) {
                if (entry.value as Long <= timestamp) {
                    expired.add(entry.key)
                }
            }
            for (index in expired.indices) {
                map.remove(expired[index])
            }
        }
    }

    /**
     * Looks up the row for one work spec id and generation. It returns null when no row matches,
     * and only the first row is read.
     */
    fun getSystemIdInfo(id: GenerationalWorkId): SystemIdRecord? {
        val query: SqlQuery = SqlQuery.acquire(
            2,
            "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?",
        )
        val workSpecId = id.workSpecId
        // A null id is bound as SQL NULL instead of a string.
        if (workSpecId == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, workSpecId)
        }
        // The generation goes into the second placeholder, so the value comes first and the index
        // second in this call.
        query.bindNumber(id.generation, 2)
        (primary as Database).assertNotSuspendingTransaction()
        // The assertion above rejects calls from a suspending transaction before the query runs.
        val cursor: Cursor = Shared.query(primary as Database, query, false)
        var record: SystemIdRecord? = null
        try {
            val workSpecIdColumn: Int = Cursors.columnIndex(cursor, "work_spec_id")
            val generationColumn: Int = Cursors.columnIndex(cursor, "generation")
            val systemIdColumn: Int = Cursors.columnIndex(cursor, "system_id")
            // A missing work_spec_id column value becomes null in the record. Generation and
            // system id are read as ints.
            if (cursor.moveToFirst()) {
                val rowWorkSpecId: String? = if (!cursor.isNull(workSpecIdColumn)) cursor.getString(workSpecIdColumn) else null
                val generation: Int = cursor.getInt(generationColumn)
                val systemId: Int = cursor.getInt(systemIdColumn)
                record = SystemIdRecord(rowWorkSpecId, generation, systemId)
            }
        } finally {
            // The cursor is closed and the query released even when reading fails, so the pooled
            // query is always returned.
            cursor.close()
            query.release()
        }
        return record
    }

    /**
     * The insert runs in a transaction. If the insert throws, setTransactionSuccessful is skipped
     * and endTransaction rolls it back.
     */
    fun insertSystemIdInfo(record: SystemIdRecord) {
        (primary as Database).assertNotSuspendingTransaction()
        (primary as Database).beginTransaction()
        try {
            (secondary as InsertAdapter).insert(record)
            (primary as Database).setTransactionSuccessful()
        } finally {
            (primary as Database).endTransaction()
        }
    }

    /**
     * Chooses one endpoint among the available ones that share the first entry's priority after
     * sorting. The choice is weighted by the weight field and cached per group.
     */
    fun pickWeighted(items: FixedList): ServiceUrl? {
        val available = filterAvailable(items)
        // With zero or one candidate there is nothing to choose: the result is null or that single
        // entry.
        if (available.size < 2) {
            return IterableUtil.firstOr(available, null) as ServiceUrl?
        }
        // The first entry after this sort sets the priority that defines the group.
        Collections.sort(available, UrlComparator(1))
        val key = ArrayList<Pair<String, Int>>()
        // The key lists the location and weight of each leading entry with that priority, so the
        // same group always maps to the same cached choice.
        val topPriority: Int = (available[0] as ServiceUrl).priority
        var i = 0
        while (i < available.size) {
            val candidate = available[i] as ServiceUrl
            // Stops at the first entry with another priority. If every entry shares it, the key
            // covers the whole list.
            if (topPriority != candidate.priority) {
                // A single top-priority entry is taken without a random pick.
                if (key.size == 1) {
                    return available[0] as ServiceUrl
                }
                break
            }
            key.add(Pair(candidate.serviceLocation, candidate.weight))
            i += 1
        }
        // A cached choice for an identical key is returned as is, so repeated calls for the same
        // group give the same endpoint.
        val chosen = (tertiary as MutableMap<Any?, Any?>)[key] as ServiceUrl?
        if (chosen != null) {
            return chosen
        }
        // Weighted random pick among the top-priority entries, remembered per key.
        val eligible: List<Any?> = available.subList(0, key.size)
        var totalWeight = 0
        for (index in eligible.indices) {
            totalWeight += (eligible[index] as ServiceUrl).weight
        }
        // Random.nextInt needs a positive bound, so the weights in the group must sum to more than
        // zero.
        val target: Int = (quaternary as Random).nextInt(totalWeight)
        var sum = 0
        var index = 0
        var selected: ServiceUrl? = null
        // Example with weights 3 and 1: the total is 4, a target of 0 to 2 selects the first entry
        // and 3 selects the second.
        while (true) {
            if (index >= eligible.size) {
                // If the running sum never exceeds the target, the last eligible entry is chosen.
                selected = IterableUtil.lastOf(eligible) as ServiceUrl
                break
            }
            selected = eligible[index] as ServiceUrl
            sum += selected.weight
            if (target < sum) {
                break
            }
            index++
        }
        (tertiary as MutableMap<Any?, Any?>)[key] = selected
        return selected
    }

    /**
     * Evaluates the statements at each yielded index through the runner, stopping after the first
     * result that is an h_2. Returns the last result, or n_2.b when nothing is evaluated.
     */
    fun evaluate(statements: e_2): n_2 {
        var result: n_2 = n_2.b
        val iterator = statements.C()
        while (iterator.hasNext()) {
            val index = iterator.next() as Int
            result = (secondary as CommandRunner).evaluate(this, statements.v(index))
            if (result is h_2) {
                break
            }
        }
        return result
    }

    /**
     * Passes a single node to the runner, with this holder as the scope.
     */
    fun evaluateNode(node: n_2?): n_2? =
        (secondary as CommandRunner).evaluate(this, node)

    /**
     * Walks from this scope up through the parents until one defines the name. It throws when the
     * root is reached without a match.
     */
    fun resolve(name: String): n_2 {
        var scope: MultiHolder = this
        // Only tertiary holds defined names. Quaternary entries alone do not make a name
        // resolvable.
        while (!(scope.tertiary as MutableMap<Any?, Any?>).containsKey(name)) {
            val primary = scope.primary
            if (primary == null) {
                throw IllegalArgumentException(
                    String.format("%s is not defined", name),
                )
            }
            scope = primary as MultiHolder
        }
        return (scope.tertiary as MutableMap<Any?, Any?>)[name] as n_2
    }

    /**
     * The child shares this scope's runner and uses this holder as its parent, so lookups in the
     * child fall back to this scope.
     */
    fun createChild(): MultiHolder = MultiHolder(this, secondary as CommandRunner?)

    /**
     * Defines or removes a name in this scope only, with null removing it.
     */
    fun defineLocal(name: String, value: n_2?) {
        // Names present in quaternary are left as they are, even when a new value is passed.
        if ((quaternary as MutableMap<Any?, Any?>).containsKey(name)) {
            return
        }
        if (value == null) {
            (tertiary as MutableMap<Any?, Any?>).remove(name)
        } else {
            (tertiary as MutableMap<Any?, Any?>)[name] = value
        }
    }

    /**
     * Same walk as resolve, but it returns false instead of throwing when no scope defines the
     * name.
     */
    fun isDefined(name: String): Boolean {
        var scope: MultiHolder = this
        while (!(scope.tertiary as MutableMap<Any?, Any?>).containsKey(name)) {
            // A parentless scope ends the search.
            val primary = scope.primary ?: return false
            scope = primary as MultiHolder
        }
        return true
    }

    // Assigns in the nearest scope that defines the name, else in this one.
    fun assign(
        name: String,
        value: n_2?,
    ) {
        // The walk moves up only while the current scope lacks the name and some scope from here
        // upward has it. A name defined nowhere is therefore set on this scope. Each step calls
        // isDefined again, so the cost grows with the square of the depth.
        var scope: MultiHolder = this
        while (!(scope.tertiary as MutableMap<Any?, Any?>).containsKey(name) && scope.isDefined(name)) {
            scope = scope.primary as MultiHolder
        }
        // Names present in the target scope's quaternary map are left unchanged, including removal
        // by null.
        if ((scope.quaternary as MutableMap<Any?, Any?>).containsKey(name)) {
            return
        }
        if (value == null) {
            (scope.tertiary as MutableMap<Any?, Any?>).remove(name)
        } else {
            (scope.tertiary as MutableMap<Any?, Any?>)[name] = value
        }
    }
}
