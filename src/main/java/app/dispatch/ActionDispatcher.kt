/*
 * One class implements a dozen single-method callback interfaces, and each override casts the
 * stored target and argument to the types that interface needs, then either forwards them to
 * another component or computes a result itself. Where one interface serves several callers
 * (create, execute, invoke, run), the kind passed at construction picks the branch. The longest
 * body loads a batch of stored events and attaches their metadata rows. Track-info creation builds
 * one entry per format, and for video it first derives a pixel cap from the viewport. All three
 * fields are fixed at construction, and a value of the wrong type fails with a ClassCastException
 * at its cast.
 */
package app.dispatch

import analytics.AnalyticsCollector
import analytics.EventTime
import analytics.PlaybackListener

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point

import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.CameraX
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.streamsharing.VirtualCameraControl
import androidx.camera.lifecycle.ProcessCameraProvider

import collect.CapacityPolicy
import collect.Checks
import collect.FixedList
import collect.FixedLists

import common.CompressionCleanup
import common.CompressionJob

import concurrent.ListenableResult

import contextbuild.DeliveryContextBuilder

import core.EventSet

import delivery.DeliveryContext
import delivery.LoggedEvent

import eventbuild.EventBuilder

import eventstore.DatabaseFunction
import eventstore.EventStore
import eventstore.MetadataEntry
import eventstore.StoreConfig
import eventstore.StoredEvent

import eventsync.CriticalSection

import extractor.LoadDetails
import extractor.PlaceholderExtractor
import extractor.SubtitleLoader

import futures.Completer
import futures.CompleterResolver

import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.AnrV2Integration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.cache.AndroidEnvelopeCache
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.util.HintUtils

import java.util.Arrays

import kotlin.coroutines.resume

import maps.MapFactory

import media.EventFlags
import media.FormatGroup
import media.MediaFormat
import media.PlayerHandle
import media.TrackSnapshot

import mediautil.IterationFinishedEvent
import mediautil.ListenerEvent
import mediautil.MathUtil

import metrics.DropReason

import parsing.ExtractorsProvider
import parsing.StreamExtractor

import telemetry.Telemetry

import text.ParserFactory
import text.ParsingExtractor

import trackselect.SelectionParameters
import trackselect.TextTrackInfo
import trackselect.TrackInfoFactory
import trackselect.VideoTrackInfo

import transform.ExportFailure
import transform.TransformSession

import urgency.DeliveryPriority

/**
 * Callback shared by several single-method interfaces; [kind] selects the
 * body, [target] and [argument] are the values it works on.
 */
class ActionDispatcher(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) :
    CriticalSection,
    DatabaseFunction,
    ScopeCallback,
    ListenerEvent,
    Config.OptionMatcher,
    AsyncFunction<Any?, Any?>,
    CompleterResolver,
    IterationFinishedEvent,
    HintUtils.SentryConsumer<Any>,
    Scope.IWithTransaction,
    ExtractorsProvider,
    TrackInfoFactory {

    /**
     * Stores the event time as target, kind 12 and the value as argument, so invoke falls through
     * to its last branch and reports onOutputRendered with that event time and value.
     */
    constructor(eventTime: EventTime, value: Any?, timestamp: Long) : this(eventTime, 12, value)

    /**
     * Casts target to the gesture listener and argument to the scope, then passes both with the
     * transaction to the listener's static helper.
     */
    override fun accept(transaction: ITransaction?) {
        val listener = target as SentryGestureListener
        SentryGestureListener.d(argument as IScope?, transaction, listener)
    }

    /**
     * Reads argument as the list of requests and the input as Void, and returns whatever the
     * camera control's static helper returns.
     */
    override fun apply(input: Any?): ListenableResult<Any?> {
        val requests = argument as List<*>?
        val ignored = input as Void?
        return VirtualCameraControl.a(target as VirtualCameraControl, requests, ignored)
    }

    /**
     * Casts argument to the Android options and the consumed value to an ANR hint, then passes
     * both to the envelope cache's static helper with target as the cache.
     */
    override fun accept(value: Any) {
        val options = argument as SentryAndroidOptions
        val hint = value as AnrV2Integration.AnrV2Hint
        AndroidEnvelopeCache.e(target as AndroidEnvelopeCache, options, hint)
    }

    /**
     * Loads up to loadBatchSize events for the context's priority, tops the batch up from the
     * other priorities, then reads all metadata rows for the loaded ids and rebuilds each event
     * that has any. Events of the context's own priority come first, followed by the other
     * priorities in enum declaration order. The list returned by the first loadEvents call is
     * grown and edited in place and then returned.
     */
    override fun applyDatabase(input: Any?): Any? {
        val database = input as SQLiteDatabase
        val store = target as EventStore
        val config: StoreConfig = store.config
        val batchSize = config.loadBatchSize
        val context = argument as DeliveryContext
        val events = store.loadEvents(database, context, batchSize)
        // Fill the rest of the batch with events of the other priorities.
        for (priority in DeliveryPriority.values()) {
            // The context's own priority is skipped because its events were loaded before the
            // loop.
            if (priority != context.priority) {
                val size = events.size
                // The remainder is recomputed from the current list size on each pass. For
                // example, with a batch size of 100 and 60 events loaded first, the next priority
                // may add up to 40; if it adds all 40, the remainder becomes 0 and the loop stops.
                val remaining = config.loadBatchSize - size
                if (remaining <= 0) {
                    break
                }
                val builder: DeliveryContextBuilder = DeliveryContext.builder()
                // The new context copies the backend name and extras, so only the priority differs
                // from the caller's context.
                builder.setBackendName(context.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.priority = priority
                builder.extras = context.extras
                events.addAll(store.loadEvents(database, builder.build(), remaining))
            }
        }
        val metadataByEvent = HashMap<Long, MutableSet<MetadataEntry>>()
        // Joins the event ids with commas and appends a comma only between ids, so ids 4 and 7
        // become "event_id IN (4,7)".
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            selection.append((events[i] as StoredEvent).id)
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        val where = selection.append(')')
        // The column order event_id, name, value matches the indexes 0, 1 and 2 read from the
        // cursor below.
        val cursor: Cursor =
            database.query(
                "event_metadata",
                arrayOf("event_id", "name", "value"),
                where.toString(),
                null,
                null,
                null,
                null,
            )
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Creates each event's set the first time a row for that id appears, grouping all
                // metadata rows under their event.
                var entries = metadataByEvent[eventId]
                if (entries == null) {
                    entries = HashSet()
                    metadataByEvent[eventId] = entries
                }
                entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close()
        }
        // Attach the stored metadata to the loaded events.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next() as StoredEvent
            // Events without metadata rows stay exactly as loaded.
            if (!metadataByEvent.containsKey(event.id)) {
                continue
            }
            // Builds a new LoggedEvent from the stored one and adds every metadata name and value
            // to it.
            val builder: EventBuilder = event.event.toBuilder()
            val eventId = event.id
            for (entry in metadataByEvent[eventId]!!) {
                builder.addMetadata(entry.name, entry.value)
            }
            val rebuilt: LoggedEvent = builder.build()
            // iterator.set replaces the element in place, so list order and each event's id and
            // context are kept.
            iterator.set(StoredEvent(eventId, event.context, rebuilt))
        }
        return events
    }

    /**
     * Passes the provider, the CameraX instance and the completer to the provider's static helper
     * and returns its result.
     */
    override fun attachCompleter(completer: Completer): Any? {
        return ProcessCameraProvider.c(target as ProcessCameraProvider, argument as CameraX, completer)
    }

    /**
     * Returns one track info per format in the group, in format order. Kind 17 builds video
     * entries; every other kind builds text entries with target as the selection parameters.
     */
    override fun create(
        rendererIndex: Int,
        group: FormatGroup,
        supports: IntArray,
    ): FixedList {
        val argument = this.argument
        val target = this.target
        when (kind) {
            17 -> {
                // Argument is an array of per-renderer support values, indexed by rendererIndex.
                val rendererSupport = (argument as IntArray)[rendererIndex]
                val parameters = target as SelectionParameters
                val viewportWidth = parameters.viewportWidth
                // Smallest pixel count among formats that fill at least 98% of the viewport.
                var maxPixels: Int
                // If either viewport dimension is Int.MAX_VALUE, no cap is derived and maxPixels
                // stays Int.MAX_VALUE, so every format counts as within size.
                if (viewportWidth != Int.MAX_VALUE && parameters.viewportHeight != Int.MAX_VALUE) {
                    val viewportHeight = parameters.viewportHeight
                    maxPixels = Int.MAX_VALUE
                    for (index in 0 until group.length) {
                        val format: MediaFormat = group.formats[index]
                        val width = format.width
                        // Formats with a non-positive width or height take no part in deriving the
                        // cap.
                        if (width > 0) {
                            val height = format.height
                            if (height > 0) {
                                val targetHeight: Int
                                val targetWidth: Int
                                // When the orientation may change and the format's orientation
                                // differs from the viewport's, the target dimensions are swapped.
                                // For example, a 1080x1920 viewport and a 1920x1080 format give a
                                // 1920x1080 target.
                                if (parameters.viewportOrientationMayChange &&
                                    (width > height) != (viewportWidth > viewportHeight)
                                ) {
                                    targetHeight = viewportWidth
                                    targetWidth = viewportHeight
                                } else {
                                    targetWidth = viewportWidth
                                    targetHeight = viewportHeight
                                }
                                val widthByTargetHeight = width * targetHeight
                                val heightByTargetWidth = height * targetWidth
                                val maxVideoSize: Point
                                // Fits the format's aspect ratio into the target. For a 640x480
                                // format in a 1920x1080 target, 640*1080=691200 is less than
                                // 480*1920=921600, so the width becomes ceil(691200/480)=1440,
                                // giving 1440x1080. For a 1280x720 format the two products are
                                // equal and the result is 1920x1080.
                                if (widthByTargetHeight >= heightByTargetWidth) {
                                    val fittedHeight = MathUtil.ceilDivide(heightByTargetWidth, width)
                                    maxVideoSize = Point(targetWidth, fittedHeight)
                                } else {
                                    val fittedWidth = MathUtil.ceilDivide(widthByTargetHeight, height)
                                    maxVideoSize = Point(fittedWidth, targetHeight)
                                }
                                val formatWidth = format.width
                                val pixels = formatWidth * height
                                // A format qualifies when both of its dimensions are at least 98%
                                // of the fitted size, truncated. For 1920x1080 that means 1881 and
                                // 1058. Among qualifying formats, the smallest pixel count becomes
                                // the cap.
                                if (formatWidth >= (maxVideoSize.x * 0.98f).toInt() &&
                                    height >= (maxVideoSize.y * 0.98f).toInt() &&
                                    pixels < maxPixels
                                ) {
                                    maxPixels = pixels
                                }
                            }
                        }
                    }
                } else {
                    maxPixels = Int.MAX_VALUE
                }
                Checks.checkNonNegative(4, "initialCapacity")
                // A growable array starting with 4 slots; when it is full, it is copied into a
                // larger one sized by CapacityPolicy.
                var items = arrayOfNulls<Any>(4)
                var index = 0
                var count = 0
                while (index < group.length) {
                    val pixelCount = group.formats[index].pixelCount()
                    // With a cap of 1920*1080=2073600, a 3840x2160 format is outside it. A format
                    // whose pixel count is -1 is outside any real cap but inside when there is no
                    // cap.
                    val withinMaxSize =
                        maxPixels == Int.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels
                    val support = supports[index]
                    val info =
                        VideoTrackInfo(
                            rendererIndex,
                            group,
                            index,
                            parameters,
                            support,
                            rendererSupport,
                            withinMaxSize,
                        )
                    val needed = count + 1
                    if (items.size < needed) {
                        items = Arrays.copyOf(items, CapacityPolicy.expandedCapacity(items.size, needed))
                    } else if (false) {
                        items = items.clone()
                    }
                    val next = count + 1
                    items[count] = info
                    index++
                    count = next
                }
                // Wraps the first count slots of the array as the returned list.
                return FixedLists.asFixedList(count, items)
            }
            else -> {
                Checks.checkNonNegative(4, "initialCapacity")
                var items = arrayOfNulls<Any>(4)
                var index = 0
                var count = 0
                while (index < group.length) {
                    val support = supports[index]
                    val parameters = target as SelectionParameters
                    // Argument is read as a nullable language string and given to every text track
                    // info.
                    val language = argument as String?
                    val info = TextTrackInfo(rendererIndex, group, index, parameters, support, language)
                    val needed = count + 1
                    if (items.size < needed) {
                        items = Arrays.copyOf(items, CapacityPolicy.expandedCapacity(items.size, needed))
                    } else if (false) {
                        items = items.clone()
                    }
                    val next = count + 1
                    items[count] = info
                    index++
                    count = next
                }
                return FixedLists.asFixedList(count, items)
            }
        }
    }

    /**
     * Returns a one-element array: a parsing extractor built from the loader's parser factory when
     * that factory supports the format, and a placeholder extractor otherwise.
     */
    override fun createExtractors(): Array<StreamExtractor> {
        val loader = target as SubtitleLoader
        val parserFactory: ParserFactory = loader.parserFactory
        val format = argument as MediaFormat
        return arrayOf<StreamExtractor>(
            if (parserFactory.supportsFormat(format)) {
                ParsingExtractor(loader.parserFactory.create(format), format)
            } else {
                PlaceholderExtractor(format)
            },
        )
    }

    override fun onIterationFinished(listener: Any?, flags: EventFlags) {
        val playbackListener = listener as PlaybackListener
        // Pairs the finished iteration's flags with the collector's event times, then hands them
        // and the player handle from argument to the listener.
        val events = EventSet(flags, (target as AnalyticsCollector).eventTimes)
        playbackListener.onEvents(argument as PlayerHandle?, events)
    }

    override fun execute(): Any? {
        // Kind 0 deletes events by id. Every other kind records dropped-event counts from a map.
        when (kind) {
            0 -> {
                val store = (target as EventUploader).eventStore as EventStore
                val eventIds = argument as Iterable<*>
                // An empty id list skips the statement, so no delete is compiled for an empty set
                // of ids.
                if (eventIds.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toIdList(eventIds)
                    store.database().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = target as EventUploader
                // Each map entry holds a key and an Int count. For example, an entry "a" to 3
                // records 3 dropped events for "a" under DropReason.INVALID_PAYLOD.
                for (entry in (argument as Map<*, *>).entries) {
                    val count = (entry.value as Int).toLong()
                    val reason = DropReason.INVALID_PAYLOD
                    val key = entry.key as String?
                    (uploader.metricsStore as EventStore).recordDroppedEvent(count, reason, key)
                }
                return null
            }
        }
    }

    override fun invoke(listener: Any?) {
        // Kind 5 cleans up after a failed compression job. Kinds 10 and 11 forward a track
        // snapshot or load details. Every other kind, including the 12 set by the secondary
        // constructor, reports a rendered output.
        when (kind) {
            5 -> {
                val job = listener as CompressionJob
                val session = target as TransformSession
                // Progress polling stops first. Then the job's handles are released, the failure
                // is logged with its error code under "cause", and the partial output file is
                // removed.
                session.progressPoller.stop()
                val failure = argument as ExportFailure
                val resultRef = job.resultRef
                CompressionCleanup.releaseHandles(job.inputHandle, job.outputHandle, resultRef)
                val errorCode = failure.errorCode
                Telemetry.logFailure("compress_threw", failure, MapFactory.of(Pair("cause", errorCode)))
                try {
                    job.outputFile.delete()
                } catch (e: Exception) {
                    // Removing the partial output is best effort.
                }
                val continuation = job.continuation
                // Resuming a continuation that has already completed throws, so it is resumed with
                // null only while still active.
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
            10 -> (listener as PlaybackListener).onTrackSnapshot(target as EventTime?, argument as TrackSnapshot?)
            11 -> (listener as PlaybackListener).onLoadDetails(target as EventTime?, argument as LoadDetails?)
            else -> (listener as PlaybackListener).onOutputRendered(target as EventTime?, argument)
        }
    }

    override fun onOptionMatched(option: Config.Option<*>): Boolean {
        // Returns the builder helper's answer for whether this option matches, with argument as
        // the config being compared.
        return CaptureRequestOptions.Builder.a(target as CaptureRequestOptions.Builder, argument as Config, option)
    }

    override fun run(scope: IScope) {
        when (kind) {
            // Tags the scope with the job type and sets its level to WARNING, then captures a
            // message that joins the job type and the error with a dash.
            4 -> {
                val jobType = target as String
                val error = argument as String
                scope.setTag("job_type", jobType)
                scope.setLevel(SentryLevel.WARNING)
                Sentry.captureMessage("Job permanently failed: " + jobType + " \u2014 " + error)
            }
            else -> {
                val listener = target as SentryGestureListener
                SentryGestureListener.a(scope, argument as ITransaction?, listener)
            }
        }
    }
}
