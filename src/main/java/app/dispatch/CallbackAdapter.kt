/*
 * Implements many unrelated callback interfaces in one class. Each override uses the integer kind
 * to decide how to cast target and which call to forward to. The two-argument constructor sets
 * kind and target directly, while the other constructors fix kind to 11, 10, 28 or 29 and keep one
 * argument (or S6.p_2.a) as target, dropping the rest. The execute branches 0 to 2 run SQL on the
 * database from store.a() inside a transaction, and branch 1 builds a second adapter with kind 4
 * so that apply_2 walks its grouped cursor before the rows are deleted. A kind paired with a
 * target of the wrong type fails at the cast with ClassCastException.
 */
package app.dispatch

import C5.t_2

import V1.P
import V1.X_2
import V1.k0_2
import V1.n0_2

import W.b1_2

import a3.G_2
import a3.h0_2
import a3.j0_2
import a3.m0_2
import a3.o0_2
import a3.u_2

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioSource

import b4.L_2

import app.log.EventLog

import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest

import e2.N_2
import e2.e0_2

import f2.y_2

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import kotlin.Pair

import m2.v_2

import okhttp3.Call

class CallbackAdapter : C3.b_2, B3.k_2, a4.e_2, Y1.f_2, S6.o_2, Y1.q_2, g1.i_2, AsyncFunction<Any?, Any?>,
    EventListener.Factory, f.b_2, e0_2 {
    /**
     * Selects the branch in each override, and a value means something different per method: 4
     * matters only to apply_2, 0 to 2 to execute, and 7 and 8 to accept.
     */
    val kind: Int
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Only owner is kept and listener is discarded, so invoke's kind 11 branch reads everything it
     * needs through owner.o.
     */
    constructor(owner: J0.b_2, listener: h0_2) {
        kind = 11
        target = owner
    }

    constructor() {
        kind = 10
        target = S6.p_2.a
    }

    /**
     * Kind 28 makes invoke pass counters to g2.b_2.e, and eventTime is not stored.
     */
    constructor(eventTime: g2.a_2, counters: f2.e_2) {
        kind = 28
        target = counters
    }

    /**
     * Kind 29 falls into invoke's last branch, which passes mediaLoadData to g2.b_2.d, and every
     * other argument is discarded.
     */
    constructor(eventTime: g2.a_2, loadEvent: m2.q_2, mediaLoadData: v_2, error: IOException, wasCanceled: Boolean) {
        kind = 29
        target = mediaLoadData
    }

    /**
     * Ignores kind: target is always treated as the function handed to ProcessCameraProvider.a
     * together with o.
     */
    override fun apply(o: Any?): e4.r {
        return ProcessCameraProvider.a(o, target as Function1<Any?, Any?>)
    }

    /**
     * Kind 4 is the row handler that execute's kind 1 creates for its COUNT(*) ... GROUP BY
     * transport_name query, so column 0 is the count and column 1 the transport name. Any other
     * kind only casts o to L2.r and returns it unchanged.
     */
    fun apply_2(o: Any?): Any? {
        when (kind) {
            4 -> {
                val cursor = o as Cursor
                val store = target as B3.m_2
                // On an empty cursor moveToNext is false at once, so store.x is not called when no
                // events are older than the cutoff.
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(0)
                    val transportName = cursor.getString(1)
                    store.x(count, x3.c_2.MESSAGE_TOO_OLD, transportName)
                }
                return null
            }
            else -> {
                val value = o as L2.r
                return value
            }
        }
    }

    /**
     * Posts a TaskRunner of kind 20 to processor.u, so the error reaches processor.t on that
     * executor rather than on the caller's thread. Because n0 is already an n0_2, branch 20 passes
     * it on without wrapping it again.
     */
    override fun a(n0: n0_2) {
        val processor: o0_2 = (target as N_2).p
        val runner = TaskRunner(processor, 20, n0)
        processor.u.execute(runner)
    }

    override fun accept(o: Any?) {
        when (kind) {
            7 -> {
                // The entry is always appended to owner.d, but owner.b sees it only when owner.k
                // equals -9223372036854775807 or the sample time is at or after k. For example,
                // with k = 1000 a sample at 999 is stored only, and one at 1000 is also passed on.
                val sample = o as O2.a_2
                val owner = target as O2.h_2
                val timeUs = sample.b
                val encoded = I3.h_2.i(sample.a, sample.c)
                val entry = O2.g_2(timeUs, encoded)
                owner.d.add(entry)
                val k = owner.k
                if (k == -9223372036854775807L || sample.b >= k) {
                    owner.b(entry)
                }
            }
            8 -> (target as L_2).a(o as O2.a_2)
            else -> (target as m0_2).c(o as G_2)
        }
    }

    /**
     * Kinds 14 and 15 pick the camera repository and live data helpers, and every other kind is
     * routed to AudioSource.a.
     */
    override fun attachCompleter(h: g1.h_2): Any? {
        return when (kind) {
            14 -> CameraRepository.b(target as CameraRepository, h)
            15 -> LiveDataObservable.a(target as LiveDataObservable, h)
            else -> AudioSource.a(target as AudioSource, h)
        }
    }

    override fun b(o: Any?) {
        ((target as b1_2).value as Function1<Any?, Any?>).invoke(o)
    }

    override fun create(request: ImageRequest): EventListener {
        return ImageLoader.Builder.a(target as EventListener, request)
    }

    override fun d() {
        val observer = target as Function2<*, *, *>
        // The list is rebuilt and reassigned while holding the lock g0.m_2.b, not edited in place.
        // The size hint is the collection size when observers is a Collection and 10 otherwise.
        // For example, [a, b, a] with observer a becomes [b, a].
        synchronized(g0.m_2.b) {
            val observers: Iterable<*> = g0.m_2.g
            val remaining = ArrayList<Any?>(if (observers is Collection<*>) observers.size else 10)
            // Drop only the first occurrence of this observer.
            var removed = false
            for (item in observers) {
                var keep = true
                if (!removed && item == observer) {
                    removed = true
                    keep = false
                }
                if (keep) {
                    remaining.add(item)
                }
            }
            g0.m_2.g = remaining
        }
    }

    /**
     * Ignores both call and kind and returns target as the listener.
     */
    override fun e(call: Call): S6.p_2 {
        val listener = target as S6.p_2
        return listener
    }

    override fun execute(): Any? {
        val p = target
        when (kind) {
            0 -> {
                val store = p as B3.m_2
                // Kind 0 aggregates every log_event_dropped row through the B3.h_2 row handler,
                // which is given map and metricsBuilder, and returns the result cast to x3.a_2.
                x3.a_2.e
                val metricsBuilder = C5.j(20)
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                val metrics: x3.a_2
                try {
                    metrics = B3.m_2.O(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        B3.h_2(store, map, metricsBuilder, 2)
                    ) as x3.a_2
                    // Marked successful only after B3.m_2.O returns. If it throws, endTransaction
                    // in finally ends the transaction without committing.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            1 -> {
                val store = p as B3.m_2
                // For example, store.p.a() = 100000 and store.r.d = 30000 give a cutoff of 70000,
                // so only events with timestamp_ms below 70000 are counted and deleted.
                val cutoff = store.p.a() - store.r.d
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                val deleted: Int
                try {
                    val args = arrayOf(cutoff.toString())
                    // The per-transport counting runs before the delete, in the same transaction,
                    // so the counts handed to store.x cover exactly the rows removed. Reversing
                    // the two steps would leave nothing to count.
                    B3.m_2.O(
                        database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            args
                        ),
                        CallbackAdapter(4, store)
                    )
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // The result is the number of rows that delete reports as removed.
                return deleted
            }
            2 -> {
                // Clearing the dropped counts and stamping last_metrics_upload_ms share one
                // transaction, so either both take effect or neither does.
                val store = (p as EventUploader).metricsStore as B3.m_2
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.p.a())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                val initializer = p as PendingWorkInitializer
                // For each u3.i_2 that the event store returns for B3.g_2(0), the scheduler is
                // called with arguments 1 and false.
                for (context in (initializer.eventStore as B3.m_2).g(B3.g_2(0)) as Iterable<u3.i_2>) {
                    initializer.scheduler.a(context, 1, false)
                }
                return null
            }
        }
    }

    override fun invoke(o: Any?) {
        when (kind) {
            11 -> {
                val task = o as t_2
                // Kind 11 only reads the first item of the first sequence in the composition held
                // by owner.o and does nothing with it.
                val composition = (target as J0.b_2).o as a3.i_2
                ((composition.a.get(0) as u_2).a.get(0) as a3.t_2).a
            }
            12 -> {
                // Kind 12 logs compress_done with the file length, result.d as video_bitrate and
                // result.m as encoder ("unknown" when null). It then resumes the continuation with
                // the file, but only if that continuation is still active.
                val task = o as t_2
                val exporter = target as j0_2
                val result = exporter.o.a()
                val e = task.e
                C5.u_2.m(task.c, task.d, e)
                EventLog.context
                val file: File = task.a
                val size = file.length()
                val pair = Pair("bytes", size)
                val bitrate = result.d
                val pair1 = Pair("video_bitrate", bitrate)
                val encoderName = result.m
                val encoder = encoderName ?: "unknown"
                EventLog.logDebug("compress_done", mapOf(pair, pair1, Pair("encoder", encoder)))
                val continuation = task.b
                if (continuation.isActive) {
                    continuation.resumeWith(Result.success(file))
                }
            }
            // Kinds 21 to 25 each hand target to a different method of the X_2 listener o.
            21 -> (o as X_2).A(target as V1.N_2)
            22 -> (o as X_2).z(target as k0_2)
            23 -> (o as X_2).B(target as X1.c_2)
            24 -> (o as X_2).A((target as y_2).o.O_2)
            25 -> (o as X_2).u(target as P)
            // Kinds 28 and 29 match the two event constructors: 28 delivers the stored counters,
            // and the last branch delivers the stored media load data.
            28 -> (o as g2.b_2).e(target as f2.e_2)
            else -> (o as g2.b_2).d(target as v_2)
        }
    }
}
