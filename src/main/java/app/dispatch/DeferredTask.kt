/*
 * A Runnable whose kind picks one of 29 numbered bodies or a fallback, each casting the single
 * target to the type it needs. Many bodies only forward to a listener, camera helper or handler.
 * Others hold small pieces of logic: loading emoji font metadata and reporting it to a callback
 * under a lock, merging queued keyboard commands into one restart and one show or hide, advancing
 * a looping asset sequence, dispatching pause and stop lifecycle events, and resetting a frame
 * counter. The task keeps no state of its own; every change lands on the target.
 */
package app.dispatch

import accessibility.SemanticsReporter

import activity.PendingRunner
import activity.ReportTask

import analytics.AnalyticsCollector
import analytics.ReleaseEvent

import android.content.Context
import android.graphics.Typeface
import android.os.HandlerThread
import android.os.Looper
import android.os.Trace
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.SilentAudioStream
import androidx.compose.ui.platform.AndroidComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import callbacks.LoaderCallback

import app.media.ChatAudioPlayer
import chat.VoicePlaybackController

import common.EmojiMetadata

import concurrent.ListenableResult

import core.KeyboardCommand
import core.TextInputSession

import emoji.FontLoader

import emojimeta.MetadataReader

import engine.EventRelay
import engine.OutputRelay
import engine.TaskHandler
import engine.WorkerHost
import engine.WorkerTask

import eventstore.EventStore

import fonts.FontInfo

import futures.Completer

import holder.ValueHolder

import inputmethod.InputMethodBridge

import java.nio.MappedByteBuffer

import keyboard.SoftKeyboard

import media.PendingOperation

import overlay.OverlayToggle
import overlay.OverlayView

import player.PlaybackEngine

import renderer.FrameCounter
import renderer.RenderState

import state.StateTask

import transform.AssetSequence
import transform.ExportFailure
import transform.LoaderFactory
import transform.OutputStage
import transform.SequenceItem
import transform.SequenceStep

import typeface.FontFiles
import typeface.TypefaceFactory

import vector.ItemVector

/** Runnable whose body is chosen by [kind]; [target] is the value it acts on. */
class DeferredTask(val kind: Int, val target: Any?) : Runnable {

    /**
     * The id check and the timeout call both run under one monitor on the player object, so code
     * that also synchronizes on it cannot change the ids between them. The timeout fires only
     * while this message is still loading and has not yet started.
     */
    private fun runFirstFrameWatchdog() {
        val messageId = target as String
        val player = ChatAudioPlayer
        synchronized(player) {
            if (ChatAudioPlayer.loadingMessageId.value == messageId &&
                ChatAudioPlayer.startedMessageId.value != messageId
            ) {
                Log.w("ChatAudioPlayer", "voice first-frame watchdog fired for " + messageId)
                player.onFirstFrameTimeout(messageId)
            }
        }
    }

    override fun run() {
        // Any kind outside 0 through 28, including a negative one, runs the frame counter check.
        when (kind) {
            0 -> runStartupSection()
            1 -> runHoverExit()
            2 -> runMeasureAndSemantics()
            3 -> runFontLoad()
            4 -> StateTask.execute(target as StateTask)
            5 -> runTextInputCommands()
            6 -> runNextSequenceItem()
            // quitSafely lets messages already due run before the thread's looper stops.
            7 -> (target as HandlerThread).quitSafely()
            8 -> runFirstFrameWatchdog()
            9 -> runProgressRefresh()
            10 -> Camera2CameraControl.d(target as Camera2CameraControl)
            11 -> (target as CameraStateRegistry.OnOpenAvailableListener).onOpenAvailable()
            12 -> (target as CameraStateRegistry.OnConfigureAvailableListener).onConfigureAvailable()
            13 -> DeferrableSurfaces.b(target as ListenableResult<*>)
            14 -> Futures.g(target as Completer)
            15 -> DualSurfaceProcessor.d(target as DualSurfaceProcessor)
            16 -> DualSurfaceProcessorNode.a(target as DualSurfaceProcessorNode)
            17 -> ProcessCameraProvider.b(target as ProcessCameraProvider)
            18 -> SilentAudioStream.a(target as AudioStream.AudioStreamCallback)
            19 -> runProcessLifecyclePause()
            20 -> (target as OverlayToggle).setEnabled(false)
            21 -> (target as OverlayView).refresh()
            22 -> runPendingRunnable()
            23 -> ReportTask.run(target as ReportTask)
            24 -> (target as PendingOperation).complete()
            25 -> runWorkerPost()
            26 -> {
                val output: OutputStage = (target as OutputRelay).output
                output.listener.onOutput(output.pendingOutput)
            }
            27 -> {
                val holder = target as ValueHolder
                (holder.owner as EventRelay).listener.onEvent(holder.value)
            }
            28 -> runCollectorRelease()
            else -> runFrameCounterCheck()
        }
    }

    private fun runStartupSection() {
        val scheduler = target as StartupScheduler
        // Wraps the scheduler in a DispatchSection of kind 3 and runs it inside the store's
        // critical section.
        val section = DispatchSection(3, scheduler)
        (scheduler.store as EventStore).runCriticalSection(section)
    }

    private fun runHoverExit() {
        val view = target as AndroidComposeView
        // Clears H0_3, then requires B0 to still hold an event whose masked action is 10, which is
        // MotionEvent.ACTION_HOVER_EXIT. That event is passed to E; any other action throws, and a
        // null B0 throws at the !! assertion.
        view.H0_3 = false
        val event: MotionEvent = view.B0!!
        if (event.actionMasked != 10) {
            throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
        }
        view.E(event)
    }

    private fun runMeasureAndSemantics() {
        val reporter = target as SemanticsReporter
        // Layout runs before the semantics check, so the check sees the laid-out tree. Each trace
        // section ends in finally, which keeps the sections balanced if a phase throws.
        Trace.beginSection("measureAndLayout")
        try {
            reporter.owner.measureAndLayout(true)
        } finally {
            Trace.endSection()
        }
        Trace.beginSection("checkForSemanticsChanges")
        try {
            reporter.checkForSemanticsChanges()
        } finally {
            Trace.endSection()
        }
        // The pending flag is cleared only after both phases return; if either phase throws, the
        // flag stays set.
        reporter.semanticsCheckPending = false
    }

    private fun runFontLoad() {
        val loader = target as FontLoader
        // With no callback registered, nothing is fetched.
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            val info: FontInfo = loader.fetchFont()
            val resultCode = info.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {}
            }
            // Any result code other than 0 throws, and the catch below reports that to the
            // callback as a failure.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadata =
                try {
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val context: Context = loader.context
                    val typeface: Typeface? = TypefaceFactory.impl.createFromFontInfo(context, arrayOf(info), 0)
                    val buffer: MappedByteBuffer? = FontFiles.mmap(loader.context, info.uri)
                    // A missing typeface or an unmapped font file is treated as a failure.
                    if (buffer == null || typeface == null) {
                        throw RuntimeException("Unable to open file.")
                    }
                    try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        EmojiMetadata(typeface, MetadataReader.read(buffer))
                    } finally {
                        Trace.endSection()
                    }
                } finally {
                    Trace.endSection()
                }
            // The callback is read again under the lock, because it may have been cleared while
            // the font was loading. cleanUp runs on both the success path and the failure path.
            synchronized(loader.lock) {
                val callback: LoaderCallback? = loader.callback
                if (callback != null) {
                    callback.onLoaded(metadata)
                }
            }
            loader.cleanUp()
        } catch (failure: Throwable) {
            synchronized(loader.lock) {
                val callback: LoaderCallback? = loader.callback
                if (callback != null) {
                    callback.onFailed(failure)
                }
            }
            loader.cleanUp()
        }
    }

    private fun runTextInputCommands() {
        val session = target as TextInputSession
        session.pendingRunnable = null
        // Merges the queued commands into two null-or-boolean flags. Ordinal 0 sets both to true
        // and ordinal 1 sets both to false. Ordinal 2 or 3 sets showKeyboard to whether the
        // command is ShowKeyboard, unless an earlier command set startInput to false. For example,
        // ordinals 1 then 2 leave both false: the keyboard is hidden, then input restarts.
        var startInput: Boolean? = null
        var showKeyboard: Boolean? = null
        val queue: ItemVector = session.commandQueue
        val size = queue.size
        if (size > 0) {
            val content = queue.content
            var i = 0
            do {
                val command = content[i] as KeyboardCommand
                val ordinal = command.ordinal
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if ((ordinal == 2 || ordinal == 3) && startInput != false) {
                            showKeyboard = command == KeyboardCommand.ShowKeyboard
                        }
                    } else {
                        startInput = false
                        showKeyboard = false
                    }
                } else {
                    startInput = true
                    showKeyboard = true
                }
            } while (++i < size)
        }
        // The queue is emptied after merging and before any input method call is made.
        queue.clear()
        val restartFirst = startInput == true
        val bridge: InputMethodBridge = session.inputMethods
        // When input starts, the restart comes before show or hide. When input stops, the restart
        // comes after.
        if (restartFirst) {
            ((bridge.imm as Lazy<*>).value as InputMethodManager).restartInput(bridge.view as View)
        }
        val show = showKeyboard
        if (show != null) {
            if (show) {
                ((bridge.controller as SoftKeyboard).delegate as SoftKeyboard).show()
            } else {
                ((bridge.controller as SoftKeyboard).delegate as SoftKeyboard).hide()
            }
        }
        if (startInput == false) {
            ((bridge.imm as Lazy<*>).value as InputMethodManager).restartInput(bridge.view as View)
        }
    }

    private fun runNextSequenceItem() {
        // When the sequence is not released, the current item finishes, its duration is added to
        // the step's total, and its loader is released before the index advances. Any
        // RuntimeException is reported to the sequence as an ExportFailure with code 1000.
        val step = target as SequenceStep
        try {
            if (!step.sequence.released) {
                step.sequence.finishCurrentItem()
                step.totalDurationUs += step.sequence.currentDurationUs
                step.sequence.currentLoader.release()
                val sequence: AssetSequence = step.sequence
                sequence.loaderReady = false
                // With three items, advancing from index 2 gives 3, which equals the size, so the
                // index wraps to 0 and loopCount increases by one.
                if (++sequence.currentIndex == sequence.items.size) {
                    val wrapped: AssetSequence = step.sequence
                    wrapped.currentIndex = 0
                    wrapped.loopCount++
                }
                val current: AssetSequence = step.sequence
                val item = current.items[current.currentIndex] as SequenceItem
                val next: AssetSequence = step.sequence
                val factory: LoaderFactory = next.loaderFactory
                // The next loader is bound to the current thread's looper, so this must run on a
                // looper thread; otherwise the !! assertion throws, and the catch above reports
                // that as the failure.
                val looper = Looper.myLooper()!!
                next.currentLoader = factory.createLoader(item, looper, step.sequence)
                step.sequence.currentLoader.start()
            }
        } catch (exception: RuntimeException) {
            step.sequence.onError(ExportFailure.create(1000, exception))
        }
    }

    private fun runProgressRefresh() {
        val controller = target as VoicePlaybackController
        // Progress refreshes only while an item is set and the engine's playback state equals 3.
        if (controller.currentItem != null && (controller.player as PlaybackEngine).playbackState() == 3) {
            controller.refreshProgress()
        }
    }

    private fun runProcessLifecyclePause() {
        val owner = target as ProcessLifecycleOwner
        val resumedCount = owner.p
        val registry = owner.t
        // ON_PAUSE is dispatched and q is set only when p is 0. Because q may have just been set,
        // ON_STOP can follow in the same run when o is also 0, and then r is set.
        if (resumedCount == 0) {
            owner.q = true
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (owner.o == 0 && owner.q) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            owner.r = true
        }
    }

    private fun runPendingRunnable() {
        val runner = target as PendingRunner
        val pending = runner.pendingRunnable
        if (pending != null) {
            pending.run()
            // The runnable is cleared only after it returns, so if it throws, it stays set.
            runner.pendingRunnable = null
        }
    }

    private fun runWorkerPost() {
        val host = target as WorkerHost
        // Posts a WorkerTask of kind 5 to the host's handler, so it runs later rather than inline.
        val task = WorkerTask(host, 5)
        (host.handler as TaskHandler).post(task)
    }

    private fun runCollectorRelease() {
        val collector = target as AnalyticsCollector
        val eventTime = collector.currentEventTime()
        // The release event, id 1028, is sent with the current event time before release is called
        // on the listeners.
        collector.sendEvent(eventTime, 1028, ReleaseEvent(eventTime))
        collector.listeners.release()
    }

    private fun runFrameCounterCheck() {
        val counter = target as FrameCounter
        // Once elapsedMs reaches 300000, or five minutes if it counts milliseconds, the owner is
        // flagged for reset and the counter restarts from 0; below that, nothing changes.
        if (counter.elapsedMs >= 300000L) {
            (counter.state.owner as RenderState).needsReset = true
            counter.elapsedMs = 0L
        }
    }
}
