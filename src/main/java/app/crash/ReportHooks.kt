/*
 * Acts as many unrelated callbacks at once, and the constructor's kind value picks which branch
 * apply, c, build, matchesTag and matches take. The two Sentry execute hooks ignore kind. They
 * redact breadcrumbs and events before sending, and the event hook also passes each event that
 * survives redaction to CrashReporter. The configure method installs two fresh instances of this
 * class as those hooks. Other kinds convert subtitle-like cues to and from Bundles, read transport
 * contexts from SQLite, extend text selections, or pick a single extractor-like object. Any input
 * of the wrong type for the chosen kind ends in a ClassCastException.
 */
package app.crash

import J.Y_2
import L2.r
import V0.G_2
import V0.I_2
import X2.E_2
import X2.z_2
import Y1.C_2
import app.log.CrashReporter
import app.log.LogRedactor
import b4.O
import b4.q0_2
import com.midedor.app.MainActivity
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroidOptions
import j6.u_2
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.util.Base64
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.internal.CameraUseCaseAdapter
import java.io.ByteArrayOutputStream
import java.util.Objects

/**
 * Several callback implementations in one class; [kind] selects the behaviour of each method.
 */
class ReportHooks(private val kind: Int) : B3.k_2,
    a4.e_2,
    s2.q_2,
    f.b_2,
    s1.e_2,
    I_2,
    ImageReaderProxy.OnImageAvailableListener,
    Preview.SurfaceProvider,
    Sentry.OptionsConfiguration<SentryAndroidOptions>,
    SentryOptions.BeforeSendCallback,
    SentryOptions.BeforeBreadcrumbCallback {

    // Redacts the breadcrumb; if redaction fails the breadcrumb is dropped.
    override fun execute(crumb: Breadcrumb, hint: Hint): Breadcrumb? {
        // The whole redaction runs inside one try, so any throw from LogRedactor or the map calls
        // returns null, and Sentry then drops the breadcrumb.
        return try {
            crumb.message?.let { crumb.message = LogRedactor.redact(it) }
            val data = crumb.data
            // Redacted values go into a separate map first, and then the breadcrumb's map is
            // cleared and refilled. Entries whose value is null are not written back, so they
            // disappear.
            val scrubbed = HashMap<String, Any?>(data.size)
            for ((k, v) in data) {
                scrubbed[k] = if (v is String) LogRedactor.redact(v) else v
            }
            data.clear()
            for ((k, v) in scrubbed) if (v != null) crumb.setData(k, v)
            crumb
        } catch (_: Throwable) {
            null
        }
    }

    // Redacts the event (dropping it if that fails) and reports the surviving event to the crash reporter.
    override fun execute(event: SentryEvent, hint: Hint): SentryEvent? {
        // Exception values, both message strings and string extras are redacted, and email, IP
        // address and username are cleared on the user. Any failure makes the result null.
        val result: SentryEvent? = try {
            val exceptions = event.exceptions
            exceptions?.forEach { exc ->
                exc.value?.let { exc.value = LogRedactor.redact(it) }
            }
            event.message?.let {
                it.formatted = LogRedactor.redact(it.formatted)
                it.message = LogRedactor.redact(it.message)
            }
            event.user?.let { u ->
                u.email = null
                u.ipAddress = null
                u.username = null
            }
            event.extras?.let { extras ->
                val scrubbed = HashMap<String, Any?>(extras.size)
                for ((k, v) in extras) {
                    scrubbed[k] = if (v is String) LogRedactor.redact(v) else v
                }
                event.extras?.clear()
                for ((k, v) in scrubbed) if (v != null) event.setExtra(k, v)
            }
            event
        } catch (e: Throwable) {
            V1.a_2.w("scrub failed, dropping event: ", e.message, "SentryInit")
            null
        }
        // Only an event that came through redaction is reported. When it has no exceptions, the
        // type falls back to "SentryEvent" and the value to an empty string.
        if (result != null) {
            val type = result.exceptions?.firstOrNull()?.type ?: "SentryEvent"
            val value = result.exceptions?.firstOrNull()?.value ?: ""
            // The event counts as fatal only when its level name equals "fatal", ignoring case. A
            // missing level counts as not fatal.
            val isFatal = result.level?.name?.equals("fatal", ignoreCase = true) == true
            // A failure to report is only logged, so the event is still returned and sent by
            // Sentry.
            try {
                CrashReporter.enqueueOrSend(CrashReporter.buildPayload(type, value, isFatal, u_2.o, null))
            } catch (e: Throwable) {
                V1.a_2.w("captureSentryEvent failed: ", e.message, "CrashReporter")
            }
        }
        return result
    }

    /**
     * Traces sample rate 0.1 keeps about one transaction in ten, and default PII sending is off.
     * The kind values 28 and 29 only make the instances distinct, because neither execute hook
     * reads kind.
     */
    override fun configure(options: SentryAndroidOptions) {
        options.dsn = ""
        options.environment = "release"
        options.release = "1.0.211-237"
        options.tracesSampleRate = 0.1
        options.isSendDefaultPii = false
        options.beforeSend = ReportHooks(28)
        options.beforeBreadcrumb = ReportHooks(29)
    }

    /**
     * Kinds 0, 1, 4, 11 and 12 have their own branches. Every other kind expects an O2.a_2 and
     * throws ClassCastException for anything else.
     */
    override fun apply(o: Any?): Any? = when (kind) {
        0 -> {
            // The join with events keeps only contexts that at least one event points to, and
            // DISTINCT stops a context from repeating once for each of its events.
            val cursor = (o as SQLiteDatabase).rawQuery(
                "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                arrayOf<String>()
            )
            try {
                val list = ArrayList<Any?>()
                while (cursor.moveToNext()) {
                    val builder = u3.i_2.a()
                    builder.I(cursor.getString(1))
                    builder.b = E3.a_2.b(cursor.getInt(2))
                    val extras = cursor.getString(3)
                    // The extras column holds Base64 text, decoded with flag 0 (Base64.DEFAULT). A
                    // NULL column stays null instead of becoming an empty array.
                    builder.a = if (extras == null) null else Base64.decode(extras, 0)
                    list.add(builder.t())
                }
                list
            } finally {
                // The finally block closes the cursor even when a row fails to parse or decode.
                cursor.close()
            }
        }
        1 -> (o as Cursor).count > 0
        4 -> o as r
        // Kind 11 reverses kind 12: it rebuilds an X1.b_2 from a Bundle, filling a fixed default
        // for each key that is absent.
        11 -> {
            val bundle = o as Bundle
            var text: CharSequence? = bundle.getCharSequence(X1.b_2.r)
            if (text != null) {
                val spanBundles = bundle.getParcelableArrayList<Bundle>(X1.b_2.s)
                if (spanBundles != null) {
                    val spannable = SpannableString.valueOf(text)
                    text = spannable
                    for (spanBundle in spanBundles) {
                        val start = spanBundle.getInt(X1.d_2.a)
                        val end = spanBundle.getInt(X1.d_2.b)
                        val flags = spanBundle.getInt(X1.d_2.c)
                        // A missing span type reads as -1, which matches none of the branches
                        // below, so that span is skipped without error.
                        val spanType = spanBundle.getInt(X1.d_2.d, -1)
                        val spanData = spanBundle.getBundle(X1.d_2.e)
                        when (spanType) {
                            1 -> {
                                // Types 1 and 2 need their data bundle. If it is absent, the !!
                                // throws a NullPointerException and the whole conversion fails.
                                spanData!!
                                spannable.setSpan(
                                    X1.g_2(
                                        Objects.requireNonNull(spanData.getString(X1.g_2.c)),
                                        spanData.getInt(X1.g_2.d)
                                    ),
                                    start, end, flags
                                )
                            }
                            2 -> {
                                spanData!!
                                spannable.setSpan(
                                    X1.h_2(
                                        spanData.getInt(X1.h_2.d),
                                        spanData.getInt(X1.h_2.e),
                                        spanData.getInt(X1.h_2.f)
                                    ),
                                    start, end, flags
                                )
                            }
                            3 -> spannable.setSpan(X1.e_2(), start, end, flags)
                        }
                    }
                }
            }
            val alignment = bundle.getSerializable(X1.b_2.t) as Layout.Alignment?
            val secondAlignment = bundle.getSerializable(X1.b_2.u) as Layout.Alignment?
            var bitmap = bundle.getParcelable<Bitmap>(X1.b_2.v)
            if (bitmap == null) {
                val bitmapBytes = bundle.getByteArray(X1.b_2.w)
                bitmap = if (bitmapBytes != null) {
                    BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
                } else {
                    null
                }
            }
            val line: Float
            val lineType: Int
            // Line and line type are read only as a pair. If either key is missing, both take the
            // -Float.MAX_VALUE and Int.MIN_VALUE defaults.
            if (bundle.containsKey(X1.b_2.x) && bundle.containsKey(X1.b_2.y)) {
                line = bundle.getFloat(X1.b_2.x)
                lineType = bundle.getInt(X1.b_2.y)
            } else {
                line = -Float.MAX_VALUE
                lineType = Int.MIN_VALUE
            }
            val lineAnchor = if (bundle.containsKey(X1.b_2.z)) bundle.getInt(X1.b_2.z) else Int.MIN_VALUE
            val position = if (bundle.containsKey(X1.b_2.A)) bundle.getFloat(X1.b_2.A) else -Float.MAX_VALUE
            val positionAnchor = if (bundle.containsKey(X1.b_2.B)) bundle.getInt(X1.b_2.B) else Int.MIN_VALUE
            val textSize: Float
            val textSizeType: Int
            // Text size works the same way as line. Note that the constructor below takes
            // textSizeType before textSize.
            if (bundle.containsKey(X1.b_2.D) && bundle.containsKey(X1.b_2.C)) {
                textSize = bundle.getFloat(X1.b_2.D)
                textSizeType = bundle.getInt(X1.b_2.C)
            } else {
                textSize = -Float.MAX_VALUE
                textSizeType = Int.MIN_VALUE
            }
            val size = if (bundle.containsKey(X1.b_2.E)) bundle.getFloat(X1.b_2.E) else -Float.MAX_VALUE
            val bitmapHeight = if (bundle.containsKey(X1.b_2.F)) bundle.getFloat(X1.b_2.F) else -Float.MAX_VALUE
            var windowColorPresent = true
            val windowColor: Int
            if (bundle.containsKey(X1.b_2.G)) {
                windowColor = bundle.getInt(X1.b_2.G)
            } else {
                windowColor = -16777216
                windowColorPresent = false
            }
            // The flag counts only when a colour was actually stored. A bundle that sets the flag
            // without the colour key gives false together with the default colour.
            val windowColorSet = bundle.getBoolean(X1.b_2.H, false) && windowColorPresent
            val verticalType = if (bundle.containsKey(X1.b_2.I)) bundle.getInt(X1.b_2.I) else Int.MIN_VALUE
            val shear = if (bundle.containsKey(X1.b_2.J)) bundle.getFloat(X1.b_2.J) else 0.0f
            X1.b_2(
                text, alignment, secondAlignment, bitmap, line, lineType, lineAnchor, position,
                positionAnchor, textSizeType, textSize, size, bitmapHeight, windowColorSet, windowColor,
                verticalType, shear
            )
        }
        // Kind 12 writes every scalar field with no condition, so a Bundle built here always
        // passes kind 11's containsKey checks. The defaults apply only to bundles made elsewhere.
        12 -> {
            val cue = o as X1.b_2
            val bundle = Bundle()
            val text = cue.a
            if (text != null) {
                bundle.putCharSequence(X1.b_2.r, text)
                if (text is Spanned) {
                    val spanList = ArrayList<Bundle>()
                    // Each span class gets a numeric tag (1, 2 or 3), which kind 11 uses to pick
                    // the constructor. Spans of any other class are not carried over.
                    for (span in text.getSpans(0, text.length, X1.g_2::class.java)) {
                        val spanData = Bundle()
                        spanData.putString(X1.g_2.c, span.a)
                        spanData.putInt(X1.g_2.d, span.b)
                        spanList.add(X1.d_2.a(text, span, 1, spanData))
                    }
                    for (span in text.getSpans(0, text.length, X1.h_2::class.java)) {
                        val spanData = Bundle()
                        spanData.putInt(X1.h_2.d, span.a)
                        spanData.putInt(X1.h_2.e, span.b)
                        spanData.putInt(X1.h_2.f, span.c)
                        spanList.add(X1.d_2.a(text, span, 2, spanData))
                    }
                    for (span in text.getSpans(0, text.length, X1.e_2::class.java)) {
                        spanList.add(X1.d_2.a(text, span, 3, null))
                    }
                    // The span list is stored only when it is not empty. Kind 11 then sees null
                    // and keeps the text exactly as it was read.
                    if (spanList.isNotEmpty()) {
                        bundle.putParcelableArrayList(X1.b_2.s, spanList)
                    }
                }
            }
            bundle.putSerializable(X1.b_2.t, cue.b)
            bundle.putSerializable(X1.b_2.u, cue.c)
            bundle.putFloat(X1.b_2.x, cue.e)
            bundle.putInt(X1.b_2.y, cue.f)
            bundle.putInt(X1.b_2.z, cue.g)
            bundle.putFloat(X1.b_2.A, cue.h)
            bundle.putInt(X1.b_2.B, cue.i)
            bundle.putInt(X1.b_2.C, cue.n)
            bundle.putFloat(X1.b_2.D, cue.o)
            bundle.putFloat(X1.b_2.E, cue.j)
            bundle.putFloat(X1.b_2.F, cue.k)
            bundle.putBoolean(X1.b_2.H, cue.l)
            bundle.putInt(X1.b_2.G, cue.m)
            bundle.putInt(X1.b_2.I, cue.p)
            bundle.putFloat(X1.b_2.J, cue.q)
            val bitmap = cue.d
            if (bitmap != null) {
                val stream = ByteArrayOutputStream()
                // Android ignores the quality argument for PNG, which is lossless, so 0 does not
                // reduce the image. The boolean result of compress goes to Y1.c_2.n.
                Y1.c_2.n(bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream))
                bundle.putByteArray(X1.b_2.w, stream.toByteArray())
            }
            bundle
        }
        else -> {
            val b = (o as O2.a_2).b
            // Only that one exact value of b is reported as 0L. Every other value, including
            // Long.MIN_VALUE, passes through unchanged.
            if (b == -9223372036854775807L) 0L else b
        }
    }

    override fun b(o: Any?) {
        // The cast throws for any argument that is not a Boolean, and the value itself is not used
        // afterwards.
        o as Boolean
        MainActivity.events
    }

    /**
     * Each kind returns a one-element array, and kinds 5 and 23 share the factory read above. Any
     * kind not listed gets a Y2.d_2.
     */
    override fun c(): Array<s2.n_2> {
        val factory = O2.j.c
        return when (kind) {
            5 -> arrayOf<s2.n_2>(L2.o_2(16, factory))
            6 -> arrayOf<s2.n_2>(M2.d_2())
            19 -> arrayOf<s2.n_2>(X2.a_2())
            20 -> arrayOf<s2.n_2>(X2.c_2())
            21 -> arrayOf<s2.n_2>(X2.d_2())
            22 -> arrayOf<s2.n_2>(z_2())
            23 -> {
                val adjuster = C_2(0L)
                O.p
                val empty = q0_2.s
                val readerFactory = P2.j(empty)
                arrayOf<s2.n_2>(E_2(1, factory, adjuster, readerFactory))
            }
            else -> arrayOf<s2.n_2>(Y2.d_2())
        }
    }

    override fun d(source: P0.f_2): G_2 =
        G_2(source, V0.r.a)

    /**
     * This returns true only until MainActivity's created flag has been set.
     */
    override fun f(): Boolean = !MainActivity.created.get()

    /**
     * Kind 7 builds a selection directly from the layout info, and it is crossed when input.i() is
     * 1. Kinds 8 and 9 delegate with different N.p_2 arguments, and any other kind extends the
     * previous selection.
     */
    fun build(input: A0.f_2): N.o_2 = when (kind) {
        7 -> {
            val info = input.r as N.m_2
            N.o_2(info.a(info.b), info.a(info.c_3), input.i() == 1)
        }
        8 -> x6.a_2.h(input, N.p_2.c)
        9 -> x6.a_2.h(input, N.p_2.b)
        else -> {
            val previous = input.q as N.o_2?
            if (previous == null) {
                // With no previous selection there is nothing to extend, so this behaves exactly
                // like kind 8.
                x6.a_2.h(input, N.p_2.c)
            } else {
                var selection: N.o_2 = previous
                val info = input.r as N.m_2
                // input.p picks which edge moves. The other edge is copied unchanged from the
                // previous selection.
                val movingStart = input.p
                val oldEdge = if (movingStart) previous.a else previous.b
                val moved = x6.a_2.k(input, info, oldEdge)
                val start = if (movingStart) moved else previous.a
                val end = if (movingStart) previous.b else moved
                // If the moved edge lands where it already was, the previous selection is returned
                // as it was, with no new object and no snapping.
                if (moved != oldEdge) {
                    // Because && binds tighter than ||, this reads as i()==1 or (i()==3 and
                    // start.b > end.b). For example, i()=3 with start.b=5 and end.b=2 gives
                    // crossed.
                    val crossed = input.i() == 1 || input.i() == 3 && start.b > end.b
                    selection = N.o_2(start, end, crossed)
                    val layoutInfo = input.r as N.m_2
                    val first = selection.a
                    val second = selection.b
                    // Snap only when the selection collapsed or spans the whole text.
                    val snap = if (first.c == second.c) {
                        // When both edges share c, the selection snaps only if their b values are
                        // equal. Otherwise, for an uncrossed selection, second.b must be 0 and
                        // first.b must equal the text length; a crossed one swaps these roles.
                        first.b == second.b
                    } else {
                        val isCrossed = selection.c
                        (if (isCrossed) first else second).b == 0 &&
                            (layoutInfo.e as P0.G_2).a.a.o.length == (if (isCrossed) second else first).b
                    }
                    if (snap) {
                        val text = (layoutInfo.e as P0.G_2).a.a.o
                        val current = input.q as N.o_2?
                        if (current != null && text.length != 0) {
                            val length = text.length
                            var wasCrossed = false
                            val isStart = input.p
                            val offset = layoutInfo.b
                            // At offset 0 the boundary comes from Y_2.o, and at the text end from
                            // Y_2.r. The last argument to N.o_2.a is 2 when the start edge is
                            // replaced and 1 when the end edge is replaced.
                            if (offset == 0) {
                                val boundary = Y_2.o(0, text)
                                selection = if (isStart) {
                                    N.o_2.a(selection, x6.a_2.s(selection.a, layoutInfo, boundary), null, true, 2)
                                } else {
                                    N.o_2.a(selection, null, x6.a_2.s(selection.b, layoutInfo, boundary), false, 1)
                                }
                            } else if (offset == length) {
                                val boundary = Y_2.r(length, text)
                                selection = if (isStart) {
                                    N.o_2.a(selection, x6.a_2.s(selection.a, layoutInfo, boundary), null, false, 2)
                                } else {
                                    N.o_2.a(selection, null, x6.a_2.s(selection.b, layoutInfo, boundary), true, 1)
                                }
                            } else {
                                if (current.c) {
                                    wasCrossed = true
                                }
                                // Between the ends, the XOR picks the direction. Moving the start
                                // of an uncrossed selection uses Y_2.r, while moving its end uses
                                // Y_2.o, and a crossed selection reverses both choices.
                                val boundary = if (isStart xor wasCrossed) {
                                    Y_2.r(offset, text)
                                } else {
                                    Y_2.o(offset, text)
                                }
                                selection = if (isStart) {
                                    N.o_2.a(selection, x6.a_2.s(selection.a, layoutInfo, boundary), null, wasCrossed, 2)
                                } else {
                                    N.o_2.a(selection, null, x6.a_2.s(selection.b, layoutInfo, boundary), wasCrossed, 1)
                                }
                            }
                        }
                    }
                }
                selection
            }
        }
    }

    // Matches the frame ids "COMM" and "MLLT"; for major version 2 the fourth character is ignored.
    fun matchesTag(majorVersion: Int, id0: Int, id1: Int, id2: Int, id3: Int): Boolean = when (kind) {
        // Kind 2 rejects every id. All other kinds apply the comparison below.
        2 -> false
        else -> id0 == 67 && id1 == 79 && id2 == 77 && (id3 == 77 || majorVersion == 2) ||
            id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || majorVersion == 2)
    }

    /**
     * Kind 14 asks the Kotlin-side flag through g. Every other kind passes kotlinFlag.b() to the
     * JVM-side flag's a.
     */
    fun matches(kotlinFlag: o0.d_2, jvmFlag: o0.d_2): Boolean = when (kind) {
        14 -> kotlinFlag.g(jvmFlag)
        else -> jvmFlag.a(kotlinFlag.b())
    }

    /**
     * Both camera callbacks hand their argument straight to a library helper and keep no state
     * here.
     */
    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        ImageCapture.b(imageReader)
    }

    override fun onSurfaceRequested(request: SurfaceRequest) {
        CameraUseCaseAdapter.a(request)
    }
}
