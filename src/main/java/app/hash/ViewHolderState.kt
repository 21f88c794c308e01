/*
 * Packs many unrelated helpers into one class: kind records which constructor ran, and data, index
 * and extra hold whatever that constructor stored. Each method casts the slots to the types its
 * own constructor put there, so it only fits instances built for it. The helpers cover an interval
 * list with index lookup, a key-value array builder, media load event dispatch, a frame-marker
 * scanner used for seeking, ImageView drawable setup, a pointer-event filter, a sorted-key cursor,
 * a string splitter and a tag-keyed lifecycle callback registry.
 */
package app.hash

import A0.C_2
import A0.D_2
import A0.F_2
import A0.l_2
import A0.v_2
import A0.x_2
import F.Z_2
import H0.i1_2
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Looper
import android.util.AttributeSet
import android.util.SparseArray
import android.widget.ImageView
import b4.T_2
import b4.v0_2
import com.google.android.gms.common.api.internal.f_2
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import m.q0_2
import okhttp3.Protocol
import app.viewtree.V_2

/**
 * State shared by several unrelated helpers; [kind] tells which one an instance is.
 */
@Suppress("UNCHECKED_CAST")
open class ViewHolderState : F.D_2, s2.h_2 {
    /**
     * Fixed by most constructors, but taken from the caller by the four-argument and (kind, Byte)
     * ones; only toString reads it.
     */
    @JvmField
    val kind: Int

    @JvmField
    var data: Any? = null

    /**
     * Meaning depends on mode: pair count, total interval size, first covered position, cursor,
     * pointer state, frame marker, status code or created flag.
     */
    @JvmField
    var index: Int = 0

    @JvmField
    var extra: Any? = null

    /**
     * Pointer-filter mode starts in state 1; dispatchPointerEvent can move it to 3.
     */
    constructor(filter: F_2?) {
        kind = 0
        extra = filter
        index = 1
    }

    constructor(value: Any?, number: Int, payload: Serializable?, kind: Int) {
        this.kind = kind
        data = value
        index = number
        extra = payload
    }

    constructor(q: ImageView?) {
        kind = 12
        index = 0
        data = q
    }

    /**
     * Index -1 marks a cursor not yet placed; valueAtKey moves it to 0 on first use.
     */
    constructor(removeCallback: h4.v_2<*>?) {
        kind = 14
        data = SparseArray<Any?>()
        extra = removeCallback
        index = -1
    }

    /**
     * Snapshots intervals overlapping nearestRange, clipped to the item count: with first 5, last
     * 20 and count 10, last becomes 9, five slots are made and index is 5; with count 3, last is 2
     * and the empty branch runs.
     */
    constructor(nearestRange: B6.g_2, content: k7.h_2<*>) {
        kind = 2
        val intervals = content.C()
        val first = nearestRange.o
        if (first < 0) {
            throw IllegalStateException("negative nearestRange.first".toString())
        }
        val last = Math.min(nearestRange.p, intervals.index - 1)
        if (last < first) {
            data = t.D_2.a
            extra = arrayOfNulls<Any>(0)
            index = 0
        } else {
            val size = last - first + 1
            extra = arrayOfNulls<Any>(size)
            index = first
            val map = t.w_2<Any>(size)
            val visitor = Z_2(first, last, map, this)
            intervals.checkIndex(first)
            intervals.checkIndex(last)
            if (last < first) {
                val message = "toIndex ($last) should be not smaller than fromIndex ($first)"
                throw IllegalArgumentException(message.toString())
            }
            val vector = intervals.data as Y.d_2<F.h_2<*>>
            // Walks consecutive intervals from the position a7.d_2.d returns, advancing start by
            // each size b until it passes last; with starts 4 and 8, size 4 each, and last 9, two
            // intervals are visited and start stops at 12.
            var position = a7.d_2.d(first, vector)
            var start = (vector.o[position] as F.h_2<*>).a
            while (start <= last) {
                val interval = vector.o[position] as F.h_2<*>
                visitor.invoke(interval)
                start += interval.b
                position++
            }
            data = map
        }
    }

    constructor(metadata: s2.s?, frameStartMarker: Int) {
        kind = 15
        data = metadata
        index = frameStartMarker
        extra = F.a_2()
    }

    /**
     * Kind 9 gets a synchronized tag map for addCallback, with index 0 until init runs; kind 11
     * keeps all defaults; every other kind gets a 16-slot vector for append and findRange.
     */
    constructor(kind: Int, unused: Byte) {
        this.kind = kind
        when (kind) {
            9 -> {
                data = Collections.synchronizedMap(t.e_2<String, Any?>(0))
                index = 0
            }
            11 -> Unit
            else -> data = Y.d_2(arrayOfNulls<F.h_2<*>>(16))
        }
    }

    constructor(strategy: W6.o_2?) {
        kind = 7
        extra = strategy
        data = a4.c_2.p
        index = Int.MAX_VALUE
    }

    constructor(type: Int, message: String?, code: Int, headers: ArrayList<*>?, body: ByteArray?) {
        kind = 5
        index = code
        // Null headers become an empty list; type and message are not stored.
        data = if (headers == null) Collections.emptyList<Any>() else Collections.unmodifiableList(headers)
        extra = body
    }

    constructor(listeners: CopyOnWriteArrayList<*>?, windowIndex: Int, mediaPeriodId: m2.z_2?) {
        kind = 13
        extra = listeners
        index = windowIndex
        data = mediaPeriodId
    }

    constructor(
        a: i1_2?
    ) {
        kind = 4
        this.data = a
    }

    /**
     * Key i sits at slot 2i and its value at 2i+1, so capacity 3 gives six slots.
     */
    constructor(capacity: Int) {
        kind = 8
        data = arrayOfNulls<Any>(capacity * 2)
        index = 0
    }

    constructor(code: Int, items: List<*>?, info: V1.v_2?) {
        kind = 10
        index = code
        data = items
        extra = info
    }

    /**
     * Maps an absolute position into the kind-2 slot array: with index 5 and five slots, position
     * 7 reads slot 2, while 4 or 10 give null.
     */
    override fun a(position: Int): Any? {
        val offset = position - index
        if (offset >= 0) {
            val arr = extra as Array<Any?>
            if (offset <= arr.size - 1) {
                return arr[offset]
            }
        }
        return null
    }

    /**
     * Returns the int held for key in the kind-2 map, or -1 when map.c gives a negative slot.
     */
    override fun b(key: Any): Int {
        val map = data as t.w_2<Any>
        val slot = map.c(key)
        return if (slot >= 0) map.c[slot] else -1
    }

    /**
     * Each interval starts at the current total: from index 0, append(3) adds (0, 3) and append(2)
     * adds (3, 2), leaving index 5; size 0 adds nothing.
     */
    fun append(size: Int, content: F.s) {
        if (size < 0) {
            val message = c.b_2.j(size, "size should be >=0, but was ")
            throw IllegalArgumentException(message.toString())
        }
        if (size == 0) return
        val interval = F.h_2(index, size, content)
        index += size
        (data as Y.d_2<F.h_2<*>>).b(interval)
    }

    fun addF() {
        val v = data as ImageView
        val e = v.drawable
        if (e != null) {
            q0_2.a(e)
        }
        if (e != null) {
            val tintList = extra as S6.k_2?
            if (tintList != null) {
                m.u_2.d(e, tintList, v.drawableState)
            }
        }
    }

    /**
     * A failure already held in extra is thrown before any work; zero pairs return the shared
     * v0_2.v, and one pair needs non-null key and value.
     */
    fun build(): b4.Q {
        val r = extra as b4.P?
        if (r != null) throw r.a()

        var size = index
        var entries = data as Array<Any?>
        val map: b4.Q
        if (size == 0) {
            map = v0_2.v
        } else if (size == 1) {
            Objects.requireNonNull(entries[0])
            Objects.requireNonNull(entries[1])
            map = v0_2(1, null, entries)
        } else {
            k7.h_2.q(size, entries.size shr 1)
            var table: Any? = v0_2.i(entries, size, T_2.j(size), 0)
            // An array result holds the table, the new entry count and a pending failure
            if (table is Array<*>) {
                val result = table
                extra = result[2] as b4.P?
                table = result[0]
                size = result[1] as Int
                // Only the first size*2 slots are kept, so a count of 4 leaves eight.
                entries = entries.copyOf(size * 2)
            }
            map = v0_2(size, table, entries)
        }
        // A failure recorded by v0_2.i is thrown only after the table is built.
        val r2 = extra as b4.P?
        if (r2 != null) throw r2.a()
        return map
    }

    /**
     * Valid indexes run from 0 to index - 1; with size 5, checkIndex(5) throws.
     */
    fun checkIndex(index: Int) {
        if (index < 0 || index >= this.index) {
            throw IndexOutOfBoundsException(c.b_2.p("Index ", index, ", size ").append(this.index).toString())
        }
    }

    /**
     * When no change reports b(), the event goes to v_2.j with a D_2 handler; in state 2 every
     * change then gets a(), and event.b.p becomes the opposite of filter.d. This path leaves index
     * unchanged.
     */
    fun dispatchPointerEvent(event: l_2) {
        val changes = event.a
        val filter = extra as F_2
        var anyConsumed = false
        for (j in 0 until changes.size) {
            if ((changes[j] as x_2).b()) {
                anyConsumed = true
                break
            }
        }
        if (!anyConsumed) {
            val coordinates = data as E0.u_2?
                ?: throw IllegalStateException("layoutCoordinates not set".toString())
            v_2.j(event, coordinates.Z(0L), D_2(this, 0, filter), false)
            if (index == 2) {
                for (i in 0 until changes.size) {
                    (changes[i] as x_2).a()
                }
                val internalEvent = event.b
                if (internalEvent != null) {
                    internalEvent.p = !filter.d
                }
            }
            return
        }
        // If any change reports b(), the event goes on with a C_2 handler only in state 2, and the
        // state becomes 3 either way.
        if (index == 2) {
            val coordinates = data as E0.u_2?
                ?: throw IllegalStateException("layoutCoordinates not set".toString())
            v_2.j(event, coordinates.Z(0L), C_2(filter, 0), true)
        }
        index = 3
    }

    /**
     * Each load-event method builds one action per listener entry and hands it with entry.a to
     * Y1.F_2.N.
     */
    fun downstreamFormatChanged(mediaLoadData: m2.v_2?) {
        for (entry in extra as CopyOnWriteArrayList<m2.C_2>) {
            val listener = entry.b
            val action = J1.n_2(this, listener, mediaLoadData, 17)
            Y1.F_2.N(entry.a, action)
        }
    }

    /**
     * Scans forward one byte at a time for a frame start and returns holder.a; once fewer than 6
     * bytes remain before reader.q, it skips to the end and returns metadata.j.
     */
    @Throws(IOException::class)
    fun readPosition(reader: s2.k_2): Long {
        val holder = extra as F.a_2
        val metadata = data as s2.s
        var limit = reader.q
        while (true) {
            val peekPosition = reader.i()
            limit = reader.q
            if (peekPosition >= limit - 6L) {
                break
            }
            val frameStart = reader.i()
            val header = ByteArray(2)
            reader.g(header, 0, 2, false)
            // The two bytes are read big-endian, so 0x12 then 0x34 give 0x1234, which is compared
            // with the marker held in index.
            val marker = (header[0].toInt() and 0xff) shl 8 or (header[1].toInt() and 0xff)
            val frameStartMarker = index
            val found: Boolean
            if (marker == frameStartMarker) {
                val scratch = Y1.x_2(16)
                System.arraycopy(header, 0, scratch.a, 0, 2)
                val bytes = scratch.a
                var total = 0
                // Up to 14 more bytes fill the 16-byte buffer; total stays under 14 if input ends
                // first.
                while (total < 14) {
                    val read = reader.f(2 + total, 14 - total, bytes)
                    if (read == -1) {
                        break
                    }
                    total += read
                }
                scratch.F(total)
                // Both branches clear reader.t and call reader.a with frameStart - reader.r before
                // the result is checked.
                reader.t = 0
                reader.a((frameStart - reader.r).toInt(), false)
                found = s2.b_2.b(scratch, metadata, frameStartMarker, holder)
            } else {
                reader.t = 0
                reader.a((frameStart - reader.r).toInt(), false)
                found = false
            }
            if (found) {
                break
            }
            reader.a(1, false)
        }

        // No further frame header before the end of the input
        if (reader.i() >= limit - 6L) {
            reader.a((limit - reader.i()).toInt(), false)
            return metadata.j
        }
        return holder.a
    }

    fun findRange(i: Int): F.h_2<*> {
        checkIndex(i)

        // A cached range is reused while i falls inside it
        val cached = extra as F.h_2<*>?
        if (cached != null) {
            val size = cached.b
            val start = cached.a
            if (i < size + start && start <= i) {
                return cached
            }
        }

        val ranges = data as Y.d_2<F.h_2<*>>
        val idx = a7.d_2.d(i, ranges)
        val found = ranges.o[idx] as F.h_2<*>

        extra = found
        return found
    }

    /**
     * Reads the offset here, skips max(6, metadata.c) bytes, reads the next offset and picks a
     * result: with offsets 1000 and 2000, target 1500 gives the first result at returnPos, 2500
     * the second from afterSkip, and 500 the third at startPos.
     */
    @Throws(IOException::class)
    override fun k(reader: s2.k_2, target: Long): s2.g_2 {
        val startPos = reader.r
        val tsOffset = readPosition(reader)
        val returnPos = reader.i()

        // Skip at least 6 bytes before looking for the next frame
        reader.a(Math.max(6, (data as s2.s).c), false)

        val nextOffset = readPosition(reader)
        val afterSkip = reader.i()

        if (tsOffset <= target && nextOffset > target) {
            return s2.g_2(-9223372036854775807L, returnPos, 0)
        }

        if (nextOffset <= target) {
            return s2.g_2(nextOffset, afterSkip, -2)
        }

        return s2.g_2(tsOffset, startPos, -1)
    }

    /**
     * Moves the cursor down while key is below the key at index, then up while the next key is at
     * most key; with keys 0, 10 and 20, key 15 returns the value at 10, and a key below all
     * returns the first value.
     */
    fun valueAtKey(key: Int): Any? {
        if (index == -1) {
            index = 0
        }

        val spans = data as SparseArray<Any?>
        while (index > 0 && key < spans.keyAt(index)) {
            index--
        }

        while (
            index < spans.size() - 1 &&
            key >= spans.keyAt(index + 1)
        ) {
            index++
        }

        return spans.valueAt(index)
    }

    fun getFlagsForState(): Int {
        return when (index) {
            2 -> 2048
            3 -> 512
            else -> 0
        }
    }

    /**
     * loadStarted, loadCompleted and loadCanceled differ only in the last argument to m2.B_2: 0, 1
     * and 2.
     */
    fun loadCanceled(loadEventInfo: m2.q_2?, mediaLoadData: m2.v_2?) {
        for (entry in extra as CopyOnWriteArrayList<m2.C_2>) {
            val listener = entry.b
            val action = m2.B_2(this, listener, loadEventInfo, mediaLoadData, 2)
            Y1.F_2.N(entry.a, action)
        }
    }

    fun loadCompleted(loadEventInfo: m2.q_2?, mediaLoadData: m2.v_2?) {
        for (entry in extra as CopyOnWriteArrayList<m2.C_2>) {
            val listener = entry.b
            val action = m2.B_2(this, listener, loadEventInfo, mediaLoadData, 1)
            Y1.F_2.N(entry.a, action)
        }
    }

    fun loadError(loadEventInfo: m2.q_2?, mediaLoadData: m2.v_2?, error: IOException?, wasCanceled: Boolean) {
        for (entry in extra as CopyOnWriteArrayList<m2.C_2>) {
            val listener = entry.b
            val action = f2.T_2(this, listener, loadEventInfo, mediaLoadData, error, wasCanceled, 1)
            Y1.F_2.N(entry.a, action)
        }
    }

    /**
     * With no drawable set, the resource at attribute 1 is loaded and set; attributes 2 and 3
     * reach A1.g_2.c and A1.g_2.d only when present, and H() runs even if loading throws.
     */
    fun loadFromAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val imageView = data as ImageView
        val context = imageView.context
        val styleable = h.a_2.f
        val tintTypedArray = h4.i_2.G(context, attrs, styleable, defStyleAttr, 0)
        V_2.g(imageView, imageView.context, styleable, attrs, tintTypedArray.a as TypedArray, defStyleAttr, 0)
        try {
            var drawable: Drawable? = imageView.drawable
            val array = tintTypedArray.a as TypedArray
            if (drawable == null) {
                val resourceId = array.getResourceId(1, -1)
                if (resourceId != -1) {
                    drawable = E6.n_2.e0(imageView.context, resourceId)
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable)
                    }
                }
            }
            if (drawable != null) {
                q0_2.a(drawable)
            }
            if (array.hasValue(2)) {
                A1.g_2.c(imageView, tintTypedArray.w(2))
            }
            if (array.hasValue(3)) {
                A1.g_2.d(imageView, q0_2.b(array.getInt(3, -1), null))
            }
        } finally {
            tintTypedArray.H()
        }
    }

    fun loadStarted(loadEventInfo: m2.q_2?, mediaLoadData: m2.v_2?) {
        for (entry in extra as CopyOnWriteArrayList<m2.C_2>) {
            val listener = entry.b
            val action = m2.B_2(this, listener, loadEventInfo, mediaLoadData, 0)
            Y1.F_2.N(entry.a, action)
        }
    }

    /**
     * With 3 pairs in six slots, a fourth needs eight, so the array is copied to b4.I_2.g(6, 8)
     * slots before b4.t_2.c checks the pair.
     */
    fun put(key: Any?, value: Any?): ViewHolderState {
        val required = (index + 1) * 2
        val entries = data as Array<Any?>
        if (required > entries.size) {
            data = entries.copyOf(b4.I_2.g(entries.size, required))
        }
        b4.t_2.c(key, value)
        val current = data as Array<Any?>
        val count = index
        val slot = count * 2
        current[slot] = key
        current[slot + 1] = value
        index = count + 1
        return this
    }

    fun put(entry: Map.Entry<*, *>) {
        put(entry.key, entry.value)
    }

    /**
     * Kind 6 prints lines like HTTP/1.0 404 Not Found from data, index and extra; any protocol but
     * HTTP_1_0, null included, prints HTTP/1.1.
     */
    override fun toString(): String {
        when (kind) {
            6 -> {
                val builder = StringBuilder()
                val protocol = Protocol.HTTP_1_0
                if (data as Protocol? === protocol) {
                    builder.append("HTTP/1.0")
                } else {
                    builder.append("HTTP/1.1")
                }
                return builder.append(' ').append(index).append(' ').append(extra as String?).toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Collections reserve room for all pairs before the loop; other iterables rely on put to grow,
     * and every element must be a Map.Entry.
     */
    fun putAll(entries: Iterable<*>): ViewHolderState {
        if (entries is Collection<*>) {
            val count = index
            val required = (entries.size + count) * 2
            val current = data as Array<Any?>
            if (required > current.size) {
                data = current.copyOf(b4.I_2.g(current.size, required))
            }
        }
        for (entry in entries) {
            put(entry as Map.Entry<*, *>)
        }
        return this
    }

    /**
     * Collects each piece from the a4.i_2 iterator, built from the strategy, this and the text,
     * into an unmodifiable list.
     */
    fun splitToList(sequence: CharSequence): List<String> {
        val strategy = extra as W6.o_2
        val iterator = a4.i_2(strategy, this, sequence)
        val list = ArrayList<String>()
        while (iterator.hasNext()) {
            list.add(iterator.next() as String)
        }
        return Collections.unmodifiableList(list)
    }

    /**
     * Duplicate tags throw, and tag.length + 59 only sizes the message builder; once init has set
     * index above 0, an H3.j task for the new callback is posted to the main looper.
     */
    fun addCallback(tag: String, callback: f_2) {
        val callbacks = data as MutableMap<String, Any?>
        if (callbacks.containsKey(tag)) {
            val length = tag.length + 59
            val message = StringBuilder(length).append("LifecycleCallback with tag ").append(tag)
                .append(" already added to this fragment.").toString()
            throw IllegalArgumentException(message)
        }
        callbacks[tag] = callback
        if (index > 0) {
            val mainLooper = Looper.getMainLooper()
            S3.e_2(mainLooper).post(H3.j(this, callback, tag))
        }
    }

    /**
     * Marks the registry as created, then gives each callback the bundle under its tag, or null
     * when b is null.
     */
    fun init(b: Bundle?) {
        index = 1
        extra = b
        for ((k, v) in (data as Map<*, *>).entries) {
            (v as f_2).onCreate(if (b != null) b.getBundle(k as String) else null)
        }
    }

    /**
     * Each callback saves into a fresh bundle stored under its tag; a null outState skips them
     * all.
     */
    fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            for ((k, v) in (data as Map<*, *>).entries) {
                val state = Bundle()
                (v as f_2).onSaveInstanceState(state)
                outState.putBundle(k as String, state)
            }
        }
    }
}
