/*
 * Wraps a deferred call as a Runnable. run dispatches on kind, casts target and payload to what
 * that branch expects and forwards them, mostly in a single call. Most branches hand off to
 * camera, audio, biometric, activity or player helpers. Kind 3 instead advances a state machine
 * kept in exporter.t, and kind 23 applies a batched playback update to the player.
 * CallbackAdapter.a creates kind 20 to deliver errors on a processor's executor, and kind 2 builds
 * a CallbackAdapter in turn, so work passes between the two classes.
 */
package app.dispatch

import H0.K0_2

import V1.A
import V1.C_2
import V1.D_2
import V1.E_2
import V1.F_2
import V1.G_2
import V1.K_2
import V1.N_2

import Y1.t_2
import Y1.w_2
import Y1.y_2

import a3.W_2
import a3.h0_2
import a3.j0_2
import a3.n0_2
import a3.o0_2
import a3.u_2
import a3.v_2

import android.app.job.JobParameters
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.biometric.BiometricFragment
import androidx.biometric.BiometricPrompt
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.profileinstaller.ProfileInstallerInitializer

import b4.L_2
import b4.O
import b4.q0_2

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

import e2.z_2

import f2.Z_2
import f2.b0_2

import h2.M_2

import io.sentry.ILogger
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Random
import java.util.UUID
import java.util.concurrent.CountDownLatch

// Runs one of several small tasks, chosen by [kind], on [target] with [payload].
class TaskRunner : Runnable {
    /**
     * Values 0 to 28 have their own branches, and any other value is treated as a Sentry frame
     * metrics collector paired with a logger.
     */
    val kind: Int
    val target: Any?
    val payload: Any?

    constructor(target: Any?, kind: Int, payload: Any?) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    /**
     * The error becomes the payload, which branch 17 wraps with V1.n0_2.a before passing it to
     * player.l.a. time is not stored.
     */
    constructor(player: z_2, error: Exception, time: Long) {
        kind = 17
        target = player
        payload = error
    }

    override fun run() {
        when (kind) {
            0 -> {
                JobInfoSchedulerService.o
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            }
            1 -> {
                val value = (target as w_2).d()
                (payload as p2.e_2).a(value)
            }
            2 -> {
                val owner = target as J0.b_2
                val listener = payload as h0_2
                // The adapter built here has kind 11 and keeps only owner, and it is handed to
                // owner.p's e method with -1.
                val adapter = CallbackAdapter(owner, listener)
                (owner.p as t_2).e(-1, adapter)
            }
            3 -> {
                val session = target as n0_2
                // Kind 3 stores the built list in exporter.o.a, copies whichever encoder names
                // from session.d are non-null into result.g and result.m, clears exporter.p and
                // then branches on exporter.t. State 1 moves to 2 and state 2 to 3 in the blocks
                // at the end, 3 becomes 4, 5 becomes 6, and 6 resets to 0. Any other state only
                // calls j0_2.a.
                val builtList = (payload as L_2).i()
                val labels = session.d
                val firstEncoderName = labels.q as String?
                val secondEncoderName = labels.r as String?
                val exporter = session.e.o as j0_2
                exporter.o.a.e(builtList)
                val result = exporter.o
                // A null name leaves the value already in result unchanged rather than clearing
                // it.
                if (firstEncoderName != null) {
                    result.g = firstEncoderName
                }
                if (secondEncoderName != null) {
                    result.m = secondEncoderName
                }
                exporter.p = null
                val state = exporter.t
                if (state != 1) {
                    if (state != 2) {
                        if (state == 3) {
                            exporter.t = 4
                            throw NullPointerException()
                        }
                        if (state == 5) {
                            exporter.t = 6
                            val composition = exporter.r
                            Y1.c_2.k(composition)
                            val firstItem = (composition.a.get(0) as u_2).a.get(0) as a3.t_2
                            val pending = exporter.u
                            Y1.c_2.k(pending)
                            val muxerWrapper = exporter.q
                            // In state 5 the muxer's format for track 2 is compared with the
                            // pending video format, and its track 1 format with the pending audio
                            // format.
                            val videoFormat = muxerWrapper.d(2)
                            val pendingVideoFormat = pending.c
                            val videoMatches = videoFormat.c(pendingVideoFormat)
                            val pendingAudioFormat = pending.d
                            var audioMatches = false
                            // Audio counts as matching without any comparison when there is no
                            // pending audio format or when firstItem.b is set. Only otherwise is
                            // pending.d compared with the muxer's track 1 format.
                            if (pendingAudioFormat != null && !firstItem.b) {
                                val currentWrapper = exporter.q
                                if (pendingAudioFormat.c(currentWrapper.d(1))) {
                                    audioMatches = true
                                }
                            } else {
                                audioMatches = true
                            }
                            // When both match, the existing muxer wrapper is kept and passed on
                            // with a time offset of pending.b minus the clip start. For example,
                            // pending.b = 5000 and clipStart = 2000 give an offset of 3000.
                            if (videoMatches && audioMatches) {
                                val clipping = firstItem.a.e
                                val clipStart = clipping.b
                                val currentComposition = exporter.r
                                val clipEnd = clipping.c
                                val pendingPosition = pending.a
                                val trimmed = a7.d_2.h(currentComposition, pending.b, clipEnd, pendingPosition, true)
                                Y1.c_2.k(exporter.q)
                                exporter.q.b()
                                val wrapper = exporter.q
                                val offset = pending.b - clipStart
                                exporter.f(trimmed, wrapper, exporter.n, offset)
                            } else {
                                // On a mismatch the wrapper and pending state are dropped before
                                // o.c() and d() are called.
                                exporter.q = null
                                exporter.p = null
                                exporter.o.c()
                                exporter.d()
                            }
                        } else if (state == 6) {
                            // State 6 returns to state 0, clears the pending data and sets
                            // result.n to 1 before calling j0_2.a.
                            exporter.t = 0
                            exporter.u = null
                            result.n = 1
                            j0_2.a(exporter)
                        } else {
                            j0_2.a(exporter)
                        }
                        return
                    }
                    // State 2 drops the muxer wrapper, moves to state 3 and builds a copy of the
                    // composition with an extra sequence holding a single item for outputPath.
                    exporter.q = null
                    exporter.t = 3
                    val composition = exporter.r
                    val outputPath = exporter.s
                    val copy = a7.d_2.i(composition, false, true)
                    val builder = copy.b()
                    val sequences = copy.a
                    val list = ArrayList(sequences)
                    val clippingBuilder = A()
                    val drmBuilder = K0_2()
                    val streamKeys: List<Nothing> = Collections.emptyList()
                    val subtitles = q0_2.s
                    val liveBuilder = E_2()
                    val requestMetadata = V1.H_2.a
                    val uri = Uri.parse(outputPath)
                    // The condition passed to Y1.c_2.n holds when drmBuilder has no Uri, or when
                    // it has one together with a UUID.
                    Y1.c_2.n((drmBuilder.e as Uri?) == null || (drmBuilder.d as UUID?) != null)
                    val localConfig = if (uri != null) {
                        // A DRM configuration is attached only when drmBuilder carries a UUID.
                        // Otherwise the local configuration has none.
                        val drmConfig = if ((drmBuilder.d as UUID?) != null) D_2(drmBuilder) else null
                        G_2(uri, null, drmConfig, streamKeys, null, subtitles, null, -9223372036854775807L)
                    } else {
                        null
                    }
                    val clipping = C_2(clippingBuilder)
                    val liveConfig = F_2(liveBuilder)
                    val metadata = N_2.G
                    val mediaItem = K_2("", clipping, localConfig, liveConfig, metadata, requestMetadata)
                    val effects = v_2.c
                    val items = O.r(a3.t_2(mediaItem, false, false, false, -9223372036854775807L, -2147483647, effects))
                    list.add(u_2(items))
                    builder.c(list)
                    // The builder's f flag is set on the copied composition before builder.a() is
                    // called.
                    builder.f = true
                    builder.a()
                    W_2.u
                    throw NullPointerException()
                }
                // State 1 moves to 2 and rebuilds the composition from exporter.r, with flags true
                // and false, before calling b on the muxer wrapper.
                exporter.t = 2
                val composition = exporter.r
                a7.d_2.i(composition, true, false)
                exporter.q.b()
                throw NullPointerException()
            }
            4 -> BiometricFragment.j(target as BiometricFragment, payload as BiometricPrompt.AuthenticationResult)
            5 -> Threads.a(target as Runnable, payload as CountDownLatch)
            6 -> DualSurfaceProcessor.g(target as DualSurfaceProcessor, payload as SurfaceRequest)
            7 -> DualSurfaceProcessor.f(target as DualSurfaceProcessor, payload as SurfaceOutput)
            8 -> AudioSource.d(target as AudioSource, payload as BufferProvider<*>)
            9 -> AudioSource.c(target as AudioSource.AudioSourceCallback, payload as Throwable)
            10 -> AudioSource.f(target as AudioSource, payload as g1.h_2)
            11 -> AudioSource.i(target as AudioSource, payload as AudioSource.AudioSourceCallback)
            12 -> {
                val activity = target as c.o_2
                val dispatcher = payload as c.E_2
                c.o_2.`_access$addObserverForBackInvoker`(activity, dispatcher)
            }
            // Kinds 13 and 15 to 17 and 19 all wrap their exception with V1.n0_2.a before
            // reporting it to the owner's listener.
            13 -> (target as e2.a_2).d.a(V1.n0_2.a(payload as Exception))
            14 -> {
                val source = target as e2.u_2
                (payload as A0.E_2).p
                source.g.n()
            }
            15 -> {
                val source = target as e2.u_2
                val error = V1.n0_2.a(payload as InterruptedException)
                source.g.a(error)
            }
            16 -> {
                val player = target as z_2
                val error = V1.n0_2.a(payload as Y1.m_2)
                player.l.a(error)
            }
            17 -> (target as z_2).l.a(V1.n0_2.a(payload as Exception))
            18 -> {
                val player = target as z_2
                val size = payload as y_2
                val width = size.a
                player.l.c(width, size.b)
            }
            19 -> {
                val processor = target as o0_2
                val error = V1.n0_2.a(payload as InterruptedException)
                processor.t.a(error)
            }
            20 -> {
                val processor = target as o0_2
                val exception = payload as Exception
                // An exception that is already an n0_2 is passed through as is, so an error posted
                // by CallbackAdapter.a is not wrapped twice.
                val error = if (exception is V1.n0_2) exception else V1.n0_2.a(exception)
                processor.t.a(error)
            }
            21 -> ((target as Y6.a_2).q as e2.W_2).s.a(payload as V1.n0_2)
            22 -> {
                // From API 28 the main-thread handler comes from e3.h_2.a, and earlier versions
                // construct a plain Handler on the main looper.
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) {
                    e3.h_2.a(Looper.getMainLooper())
                } else {
                    val mainLooper = Looper.getMainLooper()
                    Handler(mainLooper)
                }
                // Math.max(1000, 1) is always 1000, so jitter falls in 0 to 999 and the post is
                // delayed by 5000 to 5999 ms.
                val jitter = Random().nextInt(Math.max(1000, 1))
                val context = payload as Context
                handler.postDelayed(e3.f_2(context, 0), (jitter + 5000).toLong())
            }
            23 -> {
                val player = target as f2.B_2
                val update = payload as f2.E_2
                // player.H counts outstanding operations and is reduced by update.c. The d and f
                // flags keep their values in I/J and K across updates until the count reaches
                // zero.
                player.H -= update.c
                val pendingOperations = player.H
                if (update.d) {
                    player.I = update.e
                    player.J = true
                }
                if (update.f) {
                    player.K = update.g
                }
                // The update is applied only once no operations are outstanding. Earlier updates
                // in the batch only adjust the counters and flags.
                if (pendingOperations == 0) {
                    val timeline = update.b.a
                    // When the current timeline is non-empty and the new one is empty, i0 is reset
                    // to -1 and j0 to 0.
                    if (!player.h0.a.q() && timeline.q()) {
                        player.i0 = -1
                        player.j0 = 0L
                    }
                    if (!timeline.q()) {
                        val timelines = Arrays.asList(*(timeline as b0_2).h)
                        // The new timeline must list as many entries as player.p has, and each
                        // entry is stored into the element at the same index.
                        Y1.c_2.n(timelines.size == player.p.size)
                        for (index in 0 until timelines.size) {
                            (player.p.get(index) as f2.A).b = timelines.get(index)
                        }
                    }
                    var positionDiscontinuity = true
                    val hasDiscontinuity = player.J
                    var windowStartPositionUs = -9223372036854775807L
                    if (hasDiscontinuity) {
                        // There is no discontinuity when both the period id and the position equal
                        // those in player.h0.
                        if (update.b.b == player.h0.b && update.b.d == player.h0.r) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            if (!timeline.q() && !update.b.b.b()) {
                                val playbackInfo = update.b
                                val periodId = playbackInfo.b
                                val requestedPositionUs = playbackInfo.d
                                val periodUid = periodId.a
                                val period = player.o
                                timeline.h(periodUid, period)
                                // The position is shifted by the period's offset e. For example,
                                // 2000000 plus 500000 gives 2500000.
                                windowStartPositionUs = requestedPositionUs + period.e
                            } else {
                                windowStartPositionUs = update.b.d
                            }
                        }
                    } else {
                        positionDiscontinuity = false
                    }
                    // J is cleared before i0 is called, so the next batch starts without a pending
                    // discontinuity.
                    player.J = false
                    player.i0(update.b, 1, player.K, positionDiscontinuity, player.I, windowStartPositionUs, -1, false)
                }
            }
            24 -> {
                val message = payload as Z_2
                try {
                    synchronized(message) {}
                    try {
                        message.a.d(message.d, message.e)
                    } finally {
                        // In finally, so message.b(true) runs even when delivery through
                        // message.a.d throws.
                        message.b(true)
                    }
                } catch (error: f2.j) {
                    Y1.c_2.B("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error)
                    throw RuntimeException(error)
                }
            }
            25 -> {
                val dispatcher = target as h2.q_2
                Y1.F_2.a
                val collector = dispatcher.b.o.s
                val eventTime = collector.Q()
                val name = payload as String
                // Reports event code 1012 carrying the payload string, with the event time taken
                // from collector.Q().
                collector.R(eventTime, 1012, g2.c_2(eventTime, name, 24))
            }
            26 -> {
                val dispatcher = ((target as W6.o_2).o as h2.O).U0
                val handler = dispatcher.a
                // A null handler means nothing is posted and the counters in the payload are
                // dropped.
                if (handler != null) {
                    val counters = payload as M_2
                    handler.post(h2.m_2(dispatcher, counters, 1))
                }
            }
            27 -> {
                val runnable = payload as Runnable
                val executor = target as i.F_2
                try {
                    runnable.run()
                } finally {
                    // executor.a() runs in finally, so it is called even when the wrapped runnable
                    // throws.
                    executor.a()
                }
            }
            28 -> {
                val reference = target as i2.f_2
                val manager = reference.r
                // The reference is acquired and added to manager.n only when manager.p is non-zero
                // and reference.q is not set. Otherwise run does nothing.
                if (manager.p != 0 && !reference.q) {
                    val looper = manager.t
                    reference.p = manager.f(looper, reference.o, payload as V1.u_2, false)
                    manager.n.add(reference)
                }
            }
            else -> SentryFrameMetricsCollector.a(target as SentryFrameMetricsCollector, payload as ILogger)
        }
    }
}
