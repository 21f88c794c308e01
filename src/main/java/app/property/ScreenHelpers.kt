/*
 * Collects shared helpers and Compose screens as @JvmStatic or @JvmField members of one companion
 * object. The parcel readers all go through readFieldSize, which takes a field's size from the
 * upper 16 bits of its header or from a following int. The variable-length readers then move the
 * parcel to the field's start plus that size, and readObjectHeader yields the end offset that
 * ensureAtEnd checks. toJavaType, buildParameterizedType and toJavaTypeProjection call one another
 * to turn a Kotlin type into a Java reflective type. The icon getters build each vector once and
 * keep it in a companion field. Each composable takes the composer and a changed bitmask, and ends
 * by handing an object built from its own arguments to the scope returned by u(), when there is
 * one.
 */
package app.property

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.chat.AuthViewModel
import app.chat.ChatListViewModel
import app.chat.FeedViewModel
import app.chat.OverlayViewModel
import app.chat.ProfileViewModel
import app.data.ChatRepository
import app.media.VideoCacheManager
import app.model.LaunchRequest
import app.offlinecache.ui.ActionCallback
import app.notice.AppNotice
import app.notice.AppNoticeManager
import app.notification.InAppNotification
import app.settings.AppPreferences
import app.ui.components.Buttons
import app.ui.components.FormFields
import app.ui.fontscale.FontScale
import app.ui.fontscale.LocalFontScale
import app.ui.screens.AppColors
import app.ui.theme.CardShape
import app.ui.theme.LocalAppColors
import app.ui.theme.ThemeMode
import coil.Coil
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.Type
import java.util.Arrays
import java.util.concurrent.Future
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import org.koin.androidx.compose.ViewModelInternalsKt
import org.koin.androidx.viewmodel.GetViewModelKt
import org.koin.compose.KoinApplicationKt

@Suppress(
    "LocalVariableName",
    "UNUSED_PARAMETER",
)
abstract class ScreenHelpers {

    companion object {

        @JvmField
        var leadingIconCache: v0.d_2? = null

        /**
         * Cache for getChatBubbleOutline: null until its first call builds the icon, then returned
         * by every later call.
         */
        @JvmField
        var chatBubbleOutlineIcon: v0.d_2? = null

        /**
         * Cache for getFavoriteBorder, filled on its first call and returned as is afterwards.
         */
        @JvmField
        var favoriteBorderIcon: v0.d_2? = null

        @JvmField
        var middleIconCache: v0.d_2? = null

        /**
         * Cache for getPlayCircle, filled on its first call and returned as is afterwards.
         */
        @JvmField
        var playCircleIcon: v0.d_2? = null

        @JvmField
        var trailingIconCache: v0.d_2? = null

        @JvmField
        var lastIconCache: v0.d_2? = null

        @Volatile
        @JvmField
        var sharedPreferences: SharedPreferences? = null

        @Volatile
        @JvmField
        var isEnabled: Boolean = true

        @JvmField
        var cachedFlag: Boolean? = null

        /**
         * Linear interpolation written as fraction·stop + (1 − fraction)·start. Example: lerp(10f,
         * 20f, 0.25f) = 5 + 7.5 = 12.5. The fraction is not clamped, so 1.5 with the same
         * endpoints gives 25, and a NaN fraction yields NaN.
         */
        @JvmStatic
        fun lerp(start: Float, stop: Float, fraction: Float): Float {
            return fraction * stop + (1 - fraction) * start
        }

        /**
         * Integer interpolation with the fraction first, unlike lerp. Only the span is rounded,
         * then added to start: lerpInt(0.5f, 3, 6) = 3 + round(1.5) = 5, and lerpInt(0.5f, 6, 3) =
         * 6 + round(-1.5) = 5 as well, because Math.round rounds halves upward.
         */
        @JvmStatic
        fun lerpInt(fraction: Float, start: Int, stop: Int): Int {
            return start + Math.round((stop - start).toDouble() * fraction).toInt()
        }

        /**
         * Compares dotted version strings numerically; returns true when [a] is lower than [b].
         * Missing parts count as 0, non-numeric parts are skipped.
         */
        @JvmStatic
        fun isVersionLower(a: String, b: String): Boolean {
            // Segments that fail toIntOrNull are removed before positions are aligned. So
            // "1.beta.2" becomes [1, 2], and its 2 is compared with the other string's second
            // numeric part. An empty or blank string yields an empty list, which compares as all
            // zeros.
            val left = a.trim().split(".").mapNotNull { it.toIntOrNull() }
            val right = b.trim().split(".").mapNotNull { it.toIntOrNull() }
            // Worked trace: isVersionLower("1.2", "1.2.1") gives [1, 2] and [1, 2, 1], so length
            // is 3. Positions 0 and 1 match, and position 2 compares the padded 0 with 1, so the
            // result is true. Swapping the arguments stops at the same position with false.
            val length = Math.max(left.size, right.size)
            for (index in 0 until length) {
                val leftPart = left.getOrElse(index) { 0 }
                val rightPart = right.getOrElse(index) { 0 }
                if (leftPart != rightPart) {
                    return leftPart < rightPart
                }
            }
            // Reached only when every position is equal after padding, e.g. "1.0" against "1";
            // equal versions do not count as lower, so the relation is strict.
            return false
        }

        /**
         * Returns the color untouched when alpha is NaN or 1 and above. Otherwise the value read
         * by p0.t_2.e(color) is multiplied by alpha and combined with the color through p0.t_2.c.
         * Example: alpha 0.5 on a color whose p0.t_2.e value is 0.8 passes 0.4. Zero and negative
         * alpha values are not rejected.
         */
        @JvmStatic
        fun modulateAlpha(color: Long, alpha: Float): Long {
            return if (!alpha.isNaN() && alpha < 1.0F) p0.t_2.c(color, p0.t_2.e(color) * alpha) else color
        }

        /**
         * Picks one 32-bit half of r1.q: the low half for z.X_2.Vertical, the high half after a
         * right shift by 32 for every other axis value. Example: q = 0x00000064_000000C8 gives 200
         * for Vertical and 100 otherwise. toInt keeps only the low 32 bits, so the sign extension
         * of shr does not leak into the result.
         */
        @JvmStatic
        fun getAxisSize(r1: E.r, axis: z.X_2): Int {
            return (if (axis == z.X_2.Vertical) r1.q and 4294967295L else r1.q shr 32).toInt()
        }

        /**
         * Hands group number index to f as an O2.a_2 built from three values: the list found at
         * the group's start, that start, and the distance to the next group's start. Example: if
         * d.i(2) = 30 and d.i(3) = 45, the item starts at 30 with size 15. A group whose list from
         * d.p is empty is skipped silently before the bounds check. A zero or negative distance
         * also emits nothing.
         */
        @JvmStatic
        fun emitGroupItems(d: O2.d_2, index: Int, f: Y1.f_2) {
            val start = d.i(index)
            val list = d.p(start)
            if (list.isEmpty()) return
            // Only reached with a non-empty list. Asking for the final index, d.v() - 1, throws
            // IllegalStateException because d.i(index + 1) is needed to measure the group.
            if (index == d.v() - 1) {
                throw IllegalStateException()
            }
            val size = d.i(index + 1) - d.i(index)
            if (size > 0) {
                f.accept((O2.a_2(list, start, size)))
            }
        }

        /**
         * Boolean fields must be exactly four bytes long; validateFieldSize throws G6.r otherwise.
         * Any non-zero int reads as true, so 1, 2 and -1 all give true.
         */
        @JvmStatic
        fun readBooleanField(parcel: Parcel, header: Int): Boolean {
            validateFieldSize(parcel, header, 4)
            return parcel.readInt() != 0
        }

        /**
         * Same four-byte size rule as readBooleanField; the int is returned as read, with no range
         * check.
         */
        @JvmStatic
        fun readIntField(parcel: Parcel, header: Int): Int {
            validateFieldSize(parcel, header, 4)
            return parcel.readInt()
        }

        /**
         * Field size is packed in the upper half of the header; an all-ones upper half
         * means the size follows as a separate int.
         */
        @JvmStatic
        fun readFieldSize(parcel: Parcel, header: Int): Int {
            // -65536 is 0xFFFF0000, the upper 16 bits. Example: header 0x00080003 gives size 8
            // without touching the parcel. Header 0xFFFF0003 reads the size from the next int,
            // which moves the position four bytes forward, so callers must take any start position
            // after this call.
            if ((header and -65536) != -65536) {
                return ((header shr 16) and 65535)
            }
            return parcel.readInt()
        }

        /**
         * Merges the map entries named by names into g. With g null: no names gives null, and one
         * name returns the map entry itself, or null when the key is absent, without creating a
         * container. Several names fill a new U2.g_2 through a. With g present, every named entry,
         * including lookups that returned null, is passed to g.a and g is returned. An empty names
         * array returns g as it came in.
         */
        @JvmStatic
        fun collectMappedItems(g: U2.g_2?, names: Array<String>?, map: Map<String, U2.g_2>): U2.g_2? {
            if (g == null) {
                if (names == null) return null
                if (names.size == 1) return map.get(names[0])
                if (names.size > 1) {
                    val g1 = U2.g_2()
                    for (name in names) {
                        g1.a(map.get(name))
                    }
                    return g1
                }
            } else {
                if (names != null && names.size == 1) {
                    g.a(map.get(names[0]))
                    return g
                } else if (names != null && names.size > 1) {
                    for (name in names) {
                        g.a(map.get(name))
                    }
                }
            }
            return g
        }

        /**
         * Advances the parcel by the field size from the current position. For an extended header
         * the base is the position after the size int, since readFieldSize already consumed it.
         */
        @JvmStatic
        fun skipUnknownField(parcel: Parcel, header: Int) {
            val size = readFieldSize(parcel, header)
            parcel.setDataPosition((parcel.dataPosition() + size))
        }

        @JvmStatic
        fun pairOf(a: Any?, b: Any?): Pair<Any?, Any?> = a to b

        /**
         * Emits the items from the requested start time onward; when [k] asks for all items,
         * the earlier groups and the part before the start time follow.
         */
        @JvmStatic
        fun emitRangeFrom(d: O2.d_2, k: O2.k_2, f: Y1.f_2) {
            // i1 counts the leading groups emitted when k.b is set, and i2 becomes the first group
            // emitted in full. i3 records, as 1, whether a partial piece starting at the requested
            // time was emitted.
            var i1 = 0
            var i2: Int
            val a2 = k.a
            // The value -9223372036854775807L in k.a is handled as having no start time: emission
            // begins at group 0 and no partial piece is produced.
            if (a2 == -9223372036854775807L) {
                i2 = 0
            } else {
                i2 = d.g(a2)
                // When d.g returns -1, i2 moves past the last group, so the full-group loop emits
                // nothing and only the k.b branch can emit.
                if (i2 == -1) {
                    i2 = d.v()
                } else if (i2 > 0 && d.i(i2 - 1) == a2) {
                    i2--
                }
            }
            val i3: Int
            // A partial piece from k.a up to the start of group i2 is emitted only under three
            // conditions: the list at k.a is non-empty, i2 is a real group, and k.a lies strictly
            // before that group's start. Worked example: suppose d.g(15) = 2 and d.i gives 0, 10,
            // 20 for groups 0 to 2. The piece then starts at 15 with size 20 - 15 = 5.
            if (a2 != -9223372036854775807L) {
                val list = d.p(a2)
                val i4 = d.i(i2)
                if (!list.isEmpty() && i2 < d.v() && k.a < i4) {
                    f.accept((O2.a_2(list, k.a, i4 - k.a)))
                    i3 = 1
                } else {
                    i3 = 0
                }
            } else {
                i3 = 0
            }
            // Continuing the example, groups 2 through d.v() - 1 follow the partial piece in
            // order.
            for (i4 in i2..d.v() - 1) {
                emitGroupItems(d, i4, f)
            }
            var i: Int
            // With k.b set, the groups before the requested time are emitted afterwards. When a
            // partial piece was emitted, group i2 - 1 is the one split around k.a, so the loop
            // stops before it and its leading part is sent last. In the example, group 0 is
            // emitted, then the piece from 10 with size 15 - 10 = 5.
            if (k.b) {
                if (i3 != 0) {
                    i = i2 - 1
                } else {
                    i = i2
                }
                while (i1 < i) {
                    emitGroupItems(d, i1, f)
                    i1++
                }
                if (i3 != 0) {
                    f.accept((O2.a_2(d.p(a2), d.i(i), a2 - d.i(i))))
                }
            }
        }

        /**
         * Reads an object header and returns the offset where the object's data ends. The size is
         * read before the marker test, so an extended header consumes its size int even when the
         * marker is wrong. The low 16 bits of the header, taken by toChar, must match the expected
         * constant; otherwise G6.r is thrown with the header in hex.
         */
        @JvmStatic
        fun readObjectHeader(parcel: Parcel): Int {
            val header = parcel.readInt()
            val size = readFieldSize(parcel, header)
            val start = parcel.dataPosition()
            if (header.toChar() != '\u4f45') {
                val s1 = "Expected object header. Got 0x" + Integer.toHexString(header)
                throw G6.r(s1, parcel)
            }
            // end < start catches a sum that wraps around, which an extended size can cause
            // because that int may be negative. end beyond dataSize catches a truncated parcel.
            // Example: start 100 and size 40 give end 140, accepted only when dataSize is at least
            // 140. The returned end is the value ensureAtEnd compares against.
            val end = size + start
            if (end < start || end > parcel.dataSize()) {
                val s1 = "Size read is invalid start=$start end=$end"
                throw G6.r(s1, parcel)
            }
            return end
        }

        /**
         * Clears three media stores in turn. Each step sits in its own runCatching, so a failure
         * is logged through V1.a_2.w with only the exception message and the next step still runs.
         * The second and third steps use the application context rather than the one passed in.
         */
        @JvmStatic
        fun wipeSessionMedia(context: Context) {
            // 1. ExoPlayer cache
            runCatching { VideoCacheManager.clear(context) }.onFailure {
                V1.a_2.w("ExoPlayer cache wipe failed: ", it.message, "SessionMediaWiper")
            }
            // 2. Media blob files in the app cache directory
            runCatching {
                // Deletes the whole studio-media directory under the cache dir, not just its
                // contents; a missing directory is skipped. Only thrown exceptions reach
                // onFailure; the Boolean from deleteRecursively is not inspected.
                val cacheDir = File(context.applicationContext.cacheDir, "studio-media")
                if (cacheDir.exists()) cacheDir.deleteRecursively()
            }.onFailure {
                V1.a_2.w("media blob file wipe failed: ", it.message, "SessionMediaWiper")
            }
            // 3. Coil memory and disk caches
            runCatching {
                val loader = Coil.imageLoader(context.applicationContext)
                // A null memoryCache or diskCache is skipped by ?. instead of failing the step.
                loader.memoryCache?.clear()
                loader.diskCache?.clear()
            }.onFailure {
                V1.a_2.w("Coil cache wipe failed: ", it.message, "SessionMediaWiper")
            }
        }

        /**
         * readFieldSize advances past an extended size int, so after a successful check the parcel
         * sits at the start of the payload. For a mismatch such as expected 4 and actual 8, the
         * message reads "Expected size 4 got 8 (0x8)".
         */
        @JvmStatic
        fun validateFieldSize(parcel: Parcel, header: Int, expected: Int) {
            val actual = readFieldSize(parcel, header)
            if (actual != expected) {
                val hex = Integer.toHexString(actual)
                val s2 = "Expected size $expected got $actual (0x$hex)"
                throw G6.r(s2, parcel)
            }
        }

        /**
         * Creates a channel for the given capacity; [flags] marks which arguments fall back to defaults.
         */
        @JvmStatic
        fun createChannel(
            capacity: Int,
            flags: Int,
            onBufferOverflow: I6.b_2?,
        ): I6.e_2<*> {
            // Flag bit 1 forces capacity 0 and bit 2 forces SUSPEND, overriding whatever was
            // passed. So createChannel(7, 1, x) behaves like createChannel(0, 0, x), and flags 3
            // behaves like (0, 0, SUSPEND).
            var cap = capacity
            var ov = onBufferOverflow
            if ((flags and 1) != 0) cap = 0
            if ((flags and 2) != 0) ov = I6.b_2.SUSPEND
            return when (cap) {
                -2 -> {
                    // Capacity -2 with SUSPEND takes its capacity from I6.h_2.b; with any other
                    // overflow policy it becomes a one-slot I6.q_2 using that policy.
                    if (ov == I6.b_2.SUSPEND) {
                        I6.e_2<Any?>(I6.h_2.b, null)
                    } else {
                        I6.q_2<Any?>(1, ov, null)
                    }
                }
                -1 -> {
                    // Capacity -1 accepts only SUSPEND, which maps to a one-slot I6.q_2 with
                    // DROP_OLDEST; any other policy throws IllegalArgumentException.
                    if (ov == I6.b_2.SUSPEND) {
                        I6.q_2<Any?>(1, I6.b_2.DROP_OLDEST, null)
                    } else {
                        throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    }
                }
                0 -> {
                    // A zero capacity stays 0 only with SUSPEND; with another policy the result is
                    // a one-slot I6.q_2 carrying that policy.
                    if (ov == I6.b_2.SUSPEND) {
                        I6.e_2<Any?>(0, null)
                    } else {
                        I6.q_2<Any?>(1, ov, null)
                    }
                }
                // Int.MAX_VALUE ignores the overflow policy entirely and always builds an I6.e_2
                // of that capacity.
                Int.MAX_VALUE -> I6.e_2<Any?>(Int.MAX_VALUE, null)
                else -> {
                    // Every other value, including negatives other than -1 and -2, is passed
                    // through as the capacity: an I6.e_2 for SUSPEND, otherwise an I6.q_2 with the
                    // policy.
                    if (ov == I6.b_2.SUSPEND) {
                        I6.e_2<Any?>(cap, null)
                    } else {
                        I6.q_2<Any?>(cap, ov, null)
                    }
                }
            }
        }

        /**
         * Packs two floats' raw IEEE bits into one Long: f1 in the high 32 bits, f2 in the low 32.
         * Example: packFloats(1f, 2f) = 0x3F800000_40000000. The mask on f2 is required because
         * toLong sign-extends, so a negative f2 would otherwise fill the high half with ones and
         * overwrite f1. Raw bits keep NaN payloads unchanged.
         */
        @JvmStatic
        fun packFloats(f1: Float, f2: Float): Long {
            val l = java.lang.Float.floatToRawIntBits(f1).toLong()
            return (java.lang.Float.floatToRawIntBits(f2).toLong() and 4294967295L) or (l shl 32)
        }

        /**
         * Each argument owns a bit field in changed: bits 1–2 for itemProvider, 4–5 for modifier,
         * 7–8 for prefetchState and 10–11 for measurePolicy.
         */
        @JvmStatic
        fun LazyLayout(
            itemProvider: C6.f_2,
            modifier: i0.q_2,
            prefetchState: F.O,
            measurePolicy: Function2<Any?, Any?, Any?>,
            composerParam: W.n_2,
            changed: Int,
        ) {
            val composer = composerParam as W.s
            composer.b0(2002163445)
            // A field the caller left at zero is filled here. It gets 4 when the composer reports
            // the argument as different and 2 when it matches; the later fields use 32/16, 256/128
            // and 2048/1024. itemProvider and measurePolicy are checked with composer.i, modifier
            // and prefetchState with composer.g.
            var dirty = if ((changed and 6) == 0) (if (composer.i(itemProvider)) 4 else 2) or changed else changed
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.g(modifier)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.g(prefetchState)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.i(measurePolicy)) 2048 else 1024)
            }
            // 0x493 keeps bit 0 and the lower bit of each field; 1170 = 2 + 16 + 128 + 1024 means
            // every argument matched and bit 0 is clear. Only then, and when composer.E() is true,
            // is T() called in place of the body. Example: changed = 0 with all four arguments
            // equal to last time yields exactly 1170.
            if ((dirty and 0x493) == 1170 && composer.E()) {
                composer.T()
            } else {
                // itemProvider goes through W.d_2.N, and only that result is captured, together
                // with prefetchState, modifier and measurePolicy. They are captured in the b_2
                // content passed on under key -1488997347.
                val itemProviderState = W.d_2.N(itemProvider, composer)
                E6.n_2.e(
                    e0.g_2.c(
                        -1488997347,
                        androidx.compose.foundation.lazy.layout.b_2(prefetchState, modifier, measurePolicy, itemProviderState),
                        composer,
                    ),
                    composer,
                    6,
                )
            }
            // The object stored in scope.d receives all four arguments and the caller's original
            // changed value, not dirty.
            val scope = composer.u()
            if (scope != null) {
                scope.d = F.F_2(itemProvider, modifier, prefetchState, measurePolicy, changed, 0)
            }
        }

        /**
         * Root screen. It first sets up the navigation controller and current route, then obtains
         * AppPreferences, ChatRepository and AppNoticeManager from Koin and five view models from
         * the ViewModelStoreOwner. Next it passes handlers built from notices, the open chat
         * channel, login state and the launch request to W.L_2. Finally it lays out the main
         * content, the notification banner, pending-credentials UI, overlay, lock prompt and
         * current notice. Only launchRequest, themeMode and onThemeChanged feed the skip test.
         */
        @JvmStatic
        fun MainScreen(
            launchRequest: LaunchRequest,
            themeMode: ThemeMode,
            onThemeChanged: Function1<ThemeMode, Unit>,
            composerParam: W.n_2,
            changed: Int,
        ) {
            val composer = composerParam as W.s
            composer.b0(-453364987)
            // Fields are three bits wide here: bits 0–2 for launchRequest, 3–5 for themeMode and
            // 6–8 for onThemeChanged. The skip test masks with 0x2db and expects 146 = 2 + 16 +
            // 128. That means every field reads 2 in its low two bits and bit 9 is clear.
            var dirty = if ((changed and 0xe) == 0) (if (composer.g(launchRequest)) 4 else 2) or changed else changed
            if ((changed and 0x70) == 0) {
                dirty = dirty or (if (composer.g(themeMode)) 32 else 16)
            }
            if ((changed and 0x380) == 0) {
                dirty = dirty or (if (composer.i(onThemeChanged)) 256 else 128)
            }
            if ((dirty and 0x2db) == 146 && composer.E()) {
                composer.T()
            } else {
                // The navigation controller comes from a.a_2.H, given an empty input array, the
                // saver in d3.q_2.o and two factories built from the context. It is cast to
                // c3.B_2. Later navigation in this screen goes through this one controller.
                val navigators = arrayOfNulls<c3.O>(0)
                composer.a0(-312215566)
                val localContext = AndroidCompositionLocals_androidKt.b
                val context = composer.l(localContext) as Context
                val saveableInputs = Arrays.copyOf(navigators, 0)
                val navigatorSaver = d3.q_2.o
                val controllerFactory = A0.P(29, context)
                val navController = a.a_2.H(
                    saveableInputs,
                    V0.j(15, navigatorSaver, controllerFactory, false),
                    W.r(6, context),
                    composer,
                    72,
                    4,
                ) as c3.B_2
                composer.q(false)
                composer.a0(-120375203)
                // currentRoute is taken from the entry's p.v and is null while there is no current
                // entry. A null route matches none of the route checks below, so the bottom bar
                // stays hidden and no channel id is derived.
                val currentEntryState = W.d_2.r(navController.D, null, null, composer, 56, 2)
                composer.q(false)
                val currentRoute: String? = (currentEntryState.value as c3.k_2?)?.p?.v
                val appContext = (composer.l(localContext) as Context).applicationContext

                composer.a0(414512006)
                // The Koin scope is read on every run. AppPreferences is fetched again only when
                // the scope compares as changed or the slot still holds the empty marker W.m_2.a;
                // otherwise the instance kept in the slot is reused. ChatRepository and
                // AppNoticeManager follow the same steps, each in its own slot.
                val preferencesScope = KoinApplicationKt.currentKoinScope(composer, 0)
                composer.a0(1274527078)
                composer.q(false)
                composer.a0(1274527144)
                val preferencesInvalid = composer.g(null) or composer.g(preferencesScope)
                var preferencesSlot = composer.O()
                val empty = W.m_2.a
                if (preferencesInvalid || preferencesSlot === empty) {
                    preferencesSlot = preferencesScope.get<AppPreferences>(AppPreferences::class, null, null)
                    composer.j0(preferencesSlot)
                }
                composer.q(false)
                composer.q(false)
                val appPreferences = preferencesSlot as AppPreferences

                composer.a0(414512006)
                val repositoryScope = KoinApplicationKt.currentKoinScope(composer, 0)
                composer.a0(1274527078)
                composer.q(false)
                composer.a0(1274527144)
                val repositoryInvalid = composer.g(null) or composer.g(repositoryScope)
                var repositorySlot = composer.O()
                if (repositoryInvalid || repositorySlot === empty) {
                    repositorySlot = repositoryScope.get<ChatRepository>(ChatRepository::class, null, null)
                    composer.j0(repositorySlot)
                }
                composer.q(false)
                composer.q(false)
                val chatRepository = repositorySlot as ChatRepository

                composer.a0(414512006)
                val noticeScope = KoinApplicationKt.currentKoinScope(composer, 0)
                composer.a0(1274527078)
                composer.q(false)
                composer.a0(1274527144)
                val noticeInvalid = composer.g(null) or composer.g(noticeScope)
                var noticeSlot = composer.O()
                if (noticeInvalid || noticeSlot === empty) {
                    noticeSlot = noticeScope.get<AppNoticeManager>(AppNoticeManager::class, null, null)
                    composer.j0(noticeSlot)
                }
                composer.q(false)
                composer.q(false)
                val noticeManager = noticeSlot as AppNoticeManager

                // S1.b_2.a supplies the ViewModelStoreOwner, and without one an
                // IllegalStateException is thrown. resolveViewModel gets that owner's
                // viewModelStore, default extras and the current Koin scope, with no qualifier,
                // key or parameters. FeedViewModel, ChatListViewModel, ProfileViewModel and
                // OverlayViewModel repeat the same sequence, each with its own owner lookup.
                composer.a0(-1614864554)
                val authOwner = S1.b_2.a(composer)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val authExtras = ViewModelInternalsKt.defaultExtras(authOwner, composer, 8)
                val authScope = KoinApplicationKt.currentKoinScope(composer, 0)
                val authResolved = GetViewModelKt.resolveViewModel(
                    AuthViewModel::class, authOwner.viewModelStore, null, authExtras, null, authScope, null,
                )
                composer.q(false)
                val authViewModel = authResolved as AuthViewModel

                composer.a0(-1614864554)
                val feedOwner = S1.b_2.a(composer)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val feedExtras = ViewModelInternalsKt.defaultExtras(feedOwner, composer, 8)
                val feedScope = KoinApplicationKt.currentKoinScope(composer, 0)
                val feedResolved = GetViewModelKt.resolveViewModel(
                    FeedViewModel::class, feedOwner.viewModelStore, null, feedExtras, null, feedScope, null,
                )
                composer.q(false)
                val feedViewModel = feedResolved as FeedViewModel

                composer.a0(-1614864554)
                val chatListOwner = S1.b_2.a(composer)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val chatListExtras = ViewModelInternalsKt.defaultExtras(chatListOwner, composer, 8)
                val chatListScope = KoinApplicationKt.currentKoinScope(composer, 0)
                val chatListResolved = GetViewModelKt.resolveViewModel(
                    ChatListViewModel::class, chatListOwner.viewModelStore, null, chatListExtras, null, chatListScope, null,
                )
                composer.q(false)
                val chatListViewModel = chatListResolved as ChatListViewModel

                composer.a0(-1614864554)
                val profileOwner = S1.b_2.a(composer)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val profileExtras = ViewModelInternalsKt.defaultExtras(profileOwner, composer, 8)
                val profileScope = KoinApplicationKt.currentKoinScope(composer, 0)
                val profileResolved = GetViewModelKt.resolveViewModel(
                    ProfileViewModel::class, profileOwner.viewModelStore, null, profileExtras, null, profileScope, null,
                )
                composer.q(false)
                val profileViewModel = profileResolved as ProfileViewModel

                composer.a0(-1614864554)
                val overlayOwner = S1.b_2.a(composer)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val overlayExtras = ViewModelInternalsKt.defaultExtras(overlayOwner, composer, 8)
                val overlayScope = KoinApplicationKt.currentKoinScope(composer, 0)
                val overlayResolved = GetViewModelKt.resolveViewModel(
                    OverlayViewModel::class, overlayOwner.viewModelStore, null, overlayExtras, null, overlayScope, null,
                )
                composer.q(false)
                val overlayViewModel = overlayResolved as OverlayViewModel

                val noticeState = W.d_2.q(noticeManager.notice, composer)
                composer.Z(856488550)
                // promptVisible starts false and is created only while its slot is empty, so its
                // value survives later runs. c5.m_2 receives it with the notice state, and the
                // dialog at the end of the screen is drawn only while it is true.
                var promptVisibleSlot = composer.O()
                val structuralPolicy = W.f0_2.e
                if (promptVisibleSlot === empty) {
                    promptVisibleSlot = W.d_2.J(false, structuralPolicy)
                    composer.j0(promptVisibleSlot)
                }
                val promptVisible = promptVisibleSlot as W.e0_2
                composer.q(false)
                W.L_2.d(composer, noticeState.value as AppNotice?, c5.m_2(appContext, noticeState, promptVisible, null))
                composer.Z(856499033)
                // notificationState starts null and is likewise created once. It is shared by
                // c5.n_2, c5.o_2 and V4.u_2, and a non-null value in it is what makes the banner
                // visible.
                var notificationSlot = composer.O()
                if (notificationSlot === empty) {
                    notificationSlot = W.d_2.J(null, structuralPolicy)
                    composer.j0(notificationSlot)
                }
                val notificationState = notificationSlot as W.e0_2
                composer.q(false)
                val entryForChannel = currentEntryState.value as c3.k_2?
                composer.Z(856506767)
                // The channel id is recomputed when the back stack entry or the route compares as
                // changed; otherwise the id kept in the slot is reused. Example: on "feed" the id
                // is null. On the chat room route it is the entry arguments' "channelId" string,
                // or null when the arguments or that key are missing.
                val routeChanged = composer.g(currentRoute)
                val channelInvalid = composer.g(entryForChannel) or routeChanged
                var channelSlot = composer.O()
                if (channelInvalid || channelSlot === empty) {
                    // Only the chat room destination carries an open channel id.
                    val channelId: String? = if (currentRoute == "chat_room/{channelId}?messageId={messageId}") {
                        (currentEntryState.value as c3.k_2?)?.a()?.getString("channelId")
                    } else {
                        null
                    }
                    composer.j0(channelId)
                    channelSlot = channelId
                }
                val openChannelId = channelSlot as String?
                composer.q(false)
                // openChannelId passes through W.d_2.N before reaching c5.n_2, which also gets the
                // repository, the auth view model, the app context and notificationState. The call
                // itself receives only authViewModel and chatRepository ahead of that handler.
                val openChannelState = W.d_2.N(openChannelId, composer)
                W.L_2.f(
                    authViewModel,
                    chatRepository,
                    c5.n_2(chatRepository, openChannelState, authViewModel, appContext, notificationState, null),
                    composer,
                )
                val notification = notificationState.value as InAppNotification?
                composer.Z(856597404)
                // c5.o_2 is built once from notificationState and reused; the call below pairs it
                // with the current notification value.
                var notificationEffectSlot = composer.O()
                if (notificationEffectSlot === empty) {
                    notificationEffectSlot = c5.o_2(notificationState, null)
                    composer.j0(notificationEffectSlot)
                }
                val notificationEffect = notificationEffectSlot as Function2<*, *, *>
                composer.q(false)
                W.L_2.d(composer, notification, notificationEffect)
                // Only the three top-level routes show the bottom bar. "profile" gives true, while
                // the chat room route, any other route and a null route give false.
                val showBottomBar = listOf<String?>("feed", "chat_list", "profile").contains(currentRoute)
                val authState = authViewModel.currentState()
                // m0.h_2.f receives !hideSystemUi, which is true unless the user is logged in and
                // not limited. Example: logged in and limited gives hideSystemUi false, so true is
                // passed; logged out also passes true.
                val hideSystemUi = authState.isLoggedIn && !authState.isLimited
                m0.h_2.f(!hideSystemUi, composer, 0)
                val syncing = authState.isSyncing
                W.L_2.d(composer, syncing, c5.p_2(authState, null))
                val loggedIn = authState.isLoggedIn
                // Both loggedIn and currentRoute are passed along with c5.q_2, which also holds
                // authState and navController.
                W.L_2.f(loggedIn, currentRoute, c5.q_2(authState, currentRoute, navController, null), composer)
                val lifecycleOwner = composer.l(Q1.h_2.a) as androidx.lifecycle.w_2
                // The coroutine scope from W.L_2.h is wrapped in W.A and stored only while the
                // slot is empty, so every later run gets the same scope through its o field. It is
                // cast to M6.c_2 for V4.g_2, together with the lifecycle owner, the overlay and
                // auth view models and the notice manager.
                var scopeSlot = composer.O()
                if (scopeSlot === empty) {
                    val coroutineScope = W.L_2.h(composer)
                    val scopeHolder = W.A(coroutineScope)
                    composer.j0(scopeHolder)
                    scopeSlot = scopeHolder
                }
                val effectScope = (scopeSlot as W.A).o
                W.L_2.d(composer, noticeManager, c5.r(noticeManager, null))
                W.L_2.b(
                    lifecycleOwner,
                    V4.g_2(lifecycleOwner, overlayViewModel, authViewModel, effectScope as M6.c_2, noticeManager, 1),
                    composer,
                )
                W.L_2.d(composer, loggedIn, c5.t_2(authState, appContext, null))
                W.L_2.d(composer, loggedIn, c5.f_2(authState, chatRepository, null))
                composer.Z(856712942)
                // pendingRequests is created once and shared by c5.g_2, c5.h_2 and c5.i_2.
                // Creating it per run would give each of them a fresh, unrelated collection.
                var pendingSlot = composer.O()
                if (pendingSlot === empty) {
                    pendingSlot = g0.p_2<Any?>()
                    composer.j0(pendingSlot)
                }
                val pendingRequests = pendingSlot as g0.p_2<*>
                composer.q(false)
                composer.Z(856716748)
                // (dirty and 0xe) == 4 means launchRequest was reported as different this time, so
                // c5.g_2 is rebuilt for the new request; otherwise the kept one is reused.
                val requestChanged = (dirty and 0xe) == 4
                var requestEffectSlot = composer.O()
                if (requestChanged || requestEffectSlot === empty) {
                    requestEffectSlot = c5.g_2(launchRequest, pendingRequests, null)
                    composer.j0(requestEffectSlot)
                }
                val requestEffect = requestEffectSlot as Function2<*, *, *>
                composer.q(false)
                W.L_2.d(composer, launchRequest, requestEffect)
                W.L_2.d(composer, loggedIn, c5.h_2(authState, pendingRequests, null))
                // Passes the pending request count, the syncing flag and the current entry
                // together with c5.i_2, which holds pendingRequests, authState and navController.
                W.L_2.e(
                    pendingRequests.size,
                    syncing,
                    currentEntryState.value as c3.k_2?,
                    c5.i_2(pendingRequests, authState, navController, null),
                    composer,
                )

                val modifierCompanion = i0.n_2.b
                val fillMaxSize = androidx.compose.foundation.layout.d_2.c
                val topStart = i0.b_2.a
                val rootPolicy = C.q_2.e(topStart, false)
                val rootHash = app.hash.P
                val rootLocals = composer.n()
                val rootModifier = i0.a_2.d(composer, fillMaxSize)
                val nodeFactory = G0.j.b
                // hasApplier is computed once and reused for the overlay and banner containers. If
                // composer.a is not a W.e_2, W.d_2.E() runs and a NullPointerException is thrown
                // before any node setup.
                val hasApplier = composer.a is W.e_2
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composer.d0()
                // composer.O chooses between passing nodeFactory to m() and calling m0(). The same
                // flag, or a slot value different from rootHash, triggers c.b_2.v with the hash
                // setter. Each container below repeats this order: policy, locals, hash, then
                // modifier through W.d_2.R.
                if (composer.O) {
                    composer.m(nodeFactory)
                } else {
                    composer.m0()
                }
                val setMeasurePolicy = G0.j.f
                W.d_2.R(composer, rootPolicy, setMeasurePolicy)
                val setLocals = G0.j.e
                W.d_2.R(composer, rootLocals, setLocals)
                val setHash = G0.j.g
                if (composer.O || composer.O() != rootHash) {
                    c.b_2.v(rootHash, composer, rootHash, setHash)
                }
                val setModifier = G0.j.d
                W.d_2.R(composer, rootModifier, setModifier)
                val boxScope = androidx.compose.foundation.layout.b_2.a
                composer.Z(-897549535)
                // Colors come from LocalAppColors; only colors.background is used for the main
                // content call.
                val colors = composer.l(LocalAppColors) as AppColors
                composer.q(false)
                val background = colors.background
                S.q2_2.a(
                    null, null,
                    e0.g_2.c(1045859024, W4.s(showBottomBar, currentRoute, navController), composer),
                    null, null, 0, background, 0L, null,
                    e0.g_2.c(
                        -1638263654,
                        c5.l_2(
                            appPreferences, authState, navController, authViewModel, overlayViewModel, appContext,
                            feedViewModel, chatListViewModel, profileViewModel, themeMode, onThemeChanged,
                        ),
                        composer,
                    ),
                    composer, 805306752, 443,
                )
                val user = authState.user
                val role = user?.role
                // role is null when authState.user is null and is passed to m0.j.d as is.
                m0.j.d(role, null, composer, 0)
                // The banner content shows while notificationState holds a non-null value. It is
                // aligned top center in the root container, with enter and exit transitions built
                // from P5.H_2(21) and P5.H_2(22).
                val notificationVisible = (notificationState.value as InAppNotification?) != null
                val enterTransition = v.A.i(P5.H_2(21))
                val exitTransition = v.A.j(P5.H_2(22))
                val topCenter = i0.b_2.b
                androidx.compose.animation.a_2.b(
                    notificationVisible,
                    boxScope.align(modifierCompanion, topCenter),
                    enterTransition,
                    exitTransition,
                    null,
                    e0.g_2.c(127138915, V4.u_2(notificationState, 2, navController), composer),
                    composer, 200064, 16,
                )
                composer.q(true)
                composer.Z(856878762)
                val pendingCredentials = authState.pendingCredentials
                // The pending-credentials UI appears only while authState.pendingCredentials is
                // non-null; its two callbacks come from c5.d_2 and c5.e_2 built around
                // authViewModel.
                if (pendingCredentials != null) {
                    android.support.v4.media.session.b_2.c(
                        pendingCredentials,
                        c5.d_2(authViewModel, appContext, navController, 0),
                        c5.e_2(authViewModel, 0),
                        composer,
                        8,
                    )
                }
                composer.q(false)
                val overlayState = overlayViewModel.currentState()
                composer.Z(856894414)
                // The overlay gets its own full-size container and is drawn only while
                // overlayState.isVisible is true; it is built with the same node steps as the root
                // container.
                if (overlayState.isVisible) {
                    val overlayPolicy = C.q_2.e(topStart, false)
                    val overlayHash = app.hash.P
                    val overlayLocals = composer.n()
                    val overlayModifier = i0.a_2.d(composer, fillMaxSize)
                    if (!hasApplier) {
                        W.d_2.E()
                        throw NullPointerException()
                    }
                    composer.d0()
                    if (composer.O) {
                        composer.m(nodeFactory)
                    } else {
                        composer.m0()
                    }
                    W.d_2.R(composer, overlayPolicy, setMeasurePolicy)
                    W.d_2.R(composer, overlayLocals, setLocals)
                    if (composer.O || composer.O() != overlayHash) {
                        c.b_2.v(overlayHash, composer, overlayHash, setHash)
                    }
                    W.d_2.R(composer, overlayModifier, setModifier)
                    m1.j.g(overlayViewModel, A5.b_2(6), composer, 56)
                    composer.q(true)
                }
                composer.q(false)
                composer.Z(856906082)
                // The lock prompt needs all three: logged in, showLockPrompt set, and lockSettings
                // still null. Once lockSettings is non-null, the prompt is not shown even if
                // showLockPrompt stays true.
                if (loggedIn && authState.showLockPrompt && authState.lockSettings == null) {
                    m1.j.j(c5.e_2(authViewModel, 1), W4.I_2(authViewModel, 3, appContext), composer, 0)
                }
                composer.q(false)
                val currentContext = composer.l(localContext) as Context
                // Blocking notices go to j6.z_2.c with their details. Banner notices get a
                // full-size container with the banner aligned top center at full width. Prompt and
                // Idle draw nothing here. Any other notice type throws G6.r after its group is
                // closed.
                val notice = noticeState.value as AppNotice?
                if (notice is AppNotice.Blocking) {
                    composer.Z(794833468)
                    j6.z_2.c(notice.details, c5.b_2(currentContext, 1), composer, 0)
                    composer.q(false)
                } else if (notice is AppNotice.Banner) {
                    composer.Z(795675552)
                    val bannerPolicy = C.q_2.e(topStart, false)
                    val bannerHash = app.hash.P
                    val bannerLocals = composer.n()
                    val bannerModifier = i0.a_2.d(composer, fillMaxSize)
                    if (!hasApplier) {
                        W.d_2.E()
                        throw NullPointerException()
                    }
                    composer.d0()
                    if (composer.O) {
                        composer.m(nodeFactory)
                    } else {
                        composer.m0()
                    }
                    W.d_2.R(composer, bannerPolicy, setMeasurePolicy)
                    W.d_2.R(composer, bannerLocals, setLocals)
                    if (composer.O || composer.O() != bannerHash) {
                        c.b_2.v(bannerHash, composer, bannerHash, setHash)
                    }
                    W.d_2.R(composer, bannerModifier, setModifier)
                    x6.a_2.f(
                        notice.details,
                        c5.b_2(currentContext, 0),
                        androidx.compose.foundation.layout.d_2.c(boxScope.align(modifierCompanion, topCenter), 1.0F),
                        composer,
                        0,
                    )
                    composer.q(true)
                    composer.q(false)
                } else if (notice is AppNotice.Prompt) {
                    composer.Z(796777478)
                    composer.q(false)
                } else {
                    if (notice !is AppNotice.Idle) {
                        composer.Z(856922825)
                        composer.q(false)
                        throw G6.r()
                    }
                    composer.Z(797052355)
                    composer.q(false)
                }
                // The prompt is drawn only while promptVisible is true and the notice is still a
                // Prompt. If the notice changes type while promptVisible stays true, nothing is
                // shown. confirmAction and dismissAction both receive promptVisible.
                if (promptVisible.value as Boolean) {
                    val promptNotice = noticeState.value as? AppNotice.Prompt
                    if (promptNotice != null) {
                        val confirmAction = W4.J_2(appContext, currentContext, promptVisible)
                        val dismissAction = W4.I_2(appContext, 4, promptVisible)
                        y0.c_2.j(promptNotice.details, confirmAction, dismissAction, composer, 0)
                    }
                }
            }
            // The object stored in scope.d receives the three arguments and the caller's original
            // changed value.
            val scope = composer.u()
            if (scope != null) {
                scope.d = V4.x_2(launchRequest, themeMode, onThemeChanged, changed, 6)
            }
        }

        /**
         * A column with a full-width text field and, when an error is present, an error line
         * beneath it. defaultFlags marks error (0x10) and isPassword (0x20) as not supplied; in
         * that case errorText becomes null and password false.
         */
        @JvmStatic
        fun LabeledTextField(
            value: String,
            onValueChange: Function1<String, Unit>,
            modifier: i0.q_2?,
            label: String?,
            error: String?,
            isPassword: Boolean,
            keyboardOptions: J.b0_2?,
            placeholder: String?,
            supportingText: String?,
            composerParam: W.n_2,
            changed: Int,
            defaultFlags: Int,
        ) {
            val composer = composerParam as W.s
            composer.b0(1169372257)
            var dirty = if ((changed and 0xe) == 0) (if (composer.g(value)) 4 else 2) or changed else changed
            // onValueChange is checked with composer.i. The modifier field is always set to 0x180,
            // which the skip test reads as a match, so the modifier argument is never compared.
            dirty = (if ((changed and 0x70) == 0) dirty or (if (composer.i(onValueChange)) 32 else 16) else dirty) or 0x180
            if ((changed and 0x1c00) == 0) {
                dirty = dirty or (if (composer.g(label)) 2048 else 1024)
            }
            // For a defaulted error, 0x6000 marks its field as matching without a comparison;
            // otherwise composer.g fills 16384 for different or 8192 for same. isPassword follows
            // the same pattern with 0x30000 and composer.h, using 131072/65536.
            val errorDefault = defaultFlags and 0x10
            var errorText = error
            if (errorDefault != 0) {
                dirty = dirty or 0x6000
            } else if ((changed and 0xe000) == 0) {
                dirty = dirty or (if (composer.g(error)) 16384 else 8192)
            }
            val passwordDefault = defaultFlags and 0x20
            var password = isPassword
            if (passwordDefault != 0) {
                dirty = dirty or 0x30000
            } else if ((changed and 0x70000) == 0) {
                dirty = dirty or (if (composer.h(isPassword)) 131072 else 65536)
            }
            // 0x6d80000 fills the fields for keyboardOptions, placeholder and supportingText with
            // the matching marker. The skip test needs 38347922 (0x2492492) under mask 0xb6db6db.
            // That means the upper of the two tested bits is set in each of the nine fields and
            // bit 27 is clear.
            val dirtyAll = dirty or 0x6d80000
            val usedModifier: i0.q_2?
            val usedPlaceholder: String?
            val usedSupportingText: String?
            val usedKeyboardOptions: J.b0_2?
            if ((dirtyAll and 0xb6db6db) == 38347922 && composer.E()) {
                composer.T()
                usedModifier = modifier
                usedPlaceholder = placeholder
                usedSupportingText = supportingText
                usedKeyboardOptions = keyboardOptions
            } else {
                val modifierCompanion = i0.n_2.b
                // Defaults are applied only when the body runs. In the skip branch errorText and
                // password keep the raw arguments, and whichever values result reach the restart
                // object.
                if (errorDefault != 0) {
                    errorText = null
                }
                if (passwordDefault != 0) {
                    password = false
                }
                usedKeyboardOptions = J.b0_2.g
                val colors = composer.l(LocalAppColors) as AppColors
                val columnModifier = androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0F)
                val columnPolicy = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
                val columnHash = app.hash.P
                val columnLocals = composer.n()
                val materializedModifier = i0.a_2.d(composer, columnModifier)
                val nodeFactory = G0.j.b
                if (composer.a !is W.e_2) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composer.d0()
                if (composer.O) {
                    composer.m(nodeFactory)
                } else {
                    composer.m0()
                }
                W.d_2.R(composer, columnPolicy, G0.j.f)
                W.d_2.R(composer, columnLocals, G0.j.e)
                val setHash = G0.j.g
                if (composer.O || composer.O() != columnHash) {
                    c.b_2.v(columnHash, composer, columnHash, setHash)
                }
                W.d_2.R(composer, materializedModifier, G0.j.d)
                val fieldModifier = androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0F)
                composer.Z(1869730272)
                // The semantics lambda E5.p_2 is rebuilt when label compares as changed or the
                // error field reads 16384; otherwise the kept one is reused.
                val semanticsInvalid = composer.g(label) or ((dirtyAll and 0xe000000) == 67108864)
                val errorDirty = dirtyAll and 0xe000
                val semanticsChanged = (errorDirty == 16384) or semanticsInvalid
                var semanticsSlot = composer.O()
                val empty = W.m_2.a
                if (semanticsChanged || semanticsSlot === empty) {
                    semanticsSlot = E5.p_2(errorText, label, null, 0)
                    composer.j0(semanticsSlot)
                }
                val fieldSemantics = semanticsSlot as Function1<*, *>
                composer.q(false)
                val semanticModifier = N0.k_2.b(fieldModifier, false, fieldSemantics)
                // isError follows errorText after defaulting, so a defaulted error never marks the
                // field as in error.
                val isError = errorText != null
                val shape = I.e_2.b(12)
                // A password field gets a new V0.t_2 on every run; other fields share V0.H_2.o.
                val visualTransformation = if (password) V0.t_2() else V0.H_2.o
                val accent = colors.accent
                val outline = colors.outline
                val errorColor = colors.error
                val textColor = colors.textPrimary
                val surface = colors.surface
                // S.M1_2.c receives textPrimary twice, surface twice and accent twice, then
                // outline and error, in that order.
                val fieldColors = S.M1_2.c(
                    textColor, textColor, surface, surface, accent, accent, outline, errorColor, composer, 2147460812,
                )
                S.T1_2.a(
                    value, onValueChange, semanticModifier, false, false, null, null,
                    e0.g_2.c(-15461232, E5.r(label, colors, 0), composer),
                    null, null, null, null, null, isError, visualTransformation, usedKeyboardOptions, null, true, 0, 0,
                    null, shape, fieldColors, composer,
                    (dirtyAll and 0xe) or 0xc00000 or (dirtyAll and 0x70),
                    ((dirtyAll shr 3) and 0x70000) or 0xc00000,
                    0,
                    1908600,
                )
                composer.Z(1869770691)
                // The error line, with 4 units of spacing above it, exists only when errorText is
                // non-null. Its semantics E5.f_2 is rebuilt when the error field reads 16384.
                // (dirtyAll shr 12) and 0xe moves the error field's markers into the first field
                // of the text call.
                if (errorText != null) {
                    usedModifier = modifierCompanion
                    C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(usedModifier, 4f))
                    val errorStyle = (composer.l(S.i3_2.a) as S.h3_2).l
                    composer.Z(1869778819)
                    val errorChanged = errorDirty == 16384
                    var errorSemanticsSlot = composer.O()
                    if (errorChanged || errorSemanticsSlot === empty) {
                        errorSemanticsSlot = E5.f_2(errorText, 4)
                        composer.j0(errorSemanticsSlot)
                    }
                    val errorSemantics = errorSemanticsSlot as Function1<*, *>
                    composer.q(false)
                    S.a3_2.b(
                        errorText, N0.k_2.b(usedModifier, false, errorSemantics), colors.error, 0L, null, null, null,
                        0L, null, null, 0L, 0, false, 0, 0, null, errorStyle, composer,
                        (dirtyAll shr 12) and 0xe, 0, 65528,
                    )
                } else {
                    usedModifier = modifierCompanion
                }
                composer.q(false)
                composer.q(true)
                usedPlaceholder = null
                usedSupportingText = null
            }
            val scope = composer.u()
            if (scope != null) {
                // The restart object receives the defaulted errorText and password, the original
                // changed and defaultFlags, and the used values set by whichever branch ran.
                scope.d = E5.q_2(
                    value, onValueChange, usedModifier, label, errorText, password, usedKeyboardOptions,
                    usedPlaceholder, usedSupportingText, changed, defaultFlags,
                )
            }
        }

        /**
         * A section title followed by ThemeSelector, an 8-unit gap and FontScaleSelector. The skip
         * test checks the two parameter fields with mask 0x5b against 18 = 2 + 16.
         */
        @JvmStatic
        fun AppearanceSection(
            currentTheme: ThemeMode,
            onThemeChanged: Function1<ThemeMode, Unit>,
            composerParam: W.n_2,
            changed: Int,
        ) {
            val composer = composerParam as W.s
            composer.b0(-1828252285)
            var dirty = if ((changed and 0xe) == 0) (if (composer.g(currentTheme)) 4 else 2) or changed else changed
            if ((changed and 0x70) == 0) {
                dirty = dirty or (if (composer.i(onThemeChanged)) 32 else 16)
            }
            if ((dirty and 0x5b) == 18 && composer.E()) {
                composer.T()
            } else {
                composer.Z(-897549535)
                val colors = composer.l(LocalAppColors) as AppColors
                composer.q(false)
                val fontSize = a7.l_2.E(13)
                val weight = U0.k_2.s
                val titleColor = colors.textSecondary
                val letterSpacing = a7.l_2.C(0.5)
                val modifierCompanion = i0.n_2.b
                S.a3_2.b(
                    "\u041e\u0424\u041e\u0420\u041c\u041b\u0415\u041d\u0418\u0415",
                    androidx.compose.foundation.layout.a_2.o(modifierCompanion, 4f, 0.0F, 0.0F, 10f, 6),
                    titleColor, fontSize, null, weight, null, letterSpacing, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 12782646, 0, 130896,
                )
                // dirty and 0x7e forwards both computed fields, bits 1 to 6, so ThemeSelector can
                // read the match markers instead of comparing again; bit 0 is dropped.
                ThemeSelector(currentTheme, onThemeChanged, composer, dirty and 0x7e)
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, 8f))
                // Passing 0 lets FontScaleSelector take its skip branch whenever composer.E() is
                // true, since it has no parameters to compare.
                FontScaleSelector(composer, 0)
            }
            val scope = composer.u()
            if (scope != null) {
                scope.d = W4.H_2(currentTheme, onThemeChanged, changed, 0)
            }
        }

        /**
         * A registration request form with name and email fields, three consent rows with links,
         * an optional error line and a submit button. There is no skip test, so the body runs on
         * every call. Form values live in five states created once in composer slots: name and
         * email start as empty strings, the three consents as false.
         */
        @JvmStatic
        fun RegistrationRequestScreen(
            authViewModel: AuthViewModel,
            onBack: ActionCallback,
            onRequestSent: ActionCallback,
            composerParam: W.n_2,
            changed: Int,
        ) {
            val composer = composerParam as W.s
            composer.b0(733835515)
            composer.Z(-897549535)
            val colors = composer.l(LocalAppColors) as AppColors
            composer.q(false)
            // authState is read on every run and drives the error line, the button's loading flag
            // and canSubmit.
            val authState = authViewModel.currentState()
            val focusManager = composer.l(H0.s0_2.g) as n0.g_2
            composer.Z(1486918491)
            var focusSlot = composer.O()
            val empty = W.m_2.a
            // emailFocus is created once and given both to V4.e_2 for the name field's keyboard
            // action and to the email field's modifier, so both use the same object.
            if (focusSlot === empty) {
                focusSlot = n0.n_2()
                composer.j0(focusSlot)
            }
            val emailFocus = focusSlot as n0.n_2
            var nameSlot = A0.n_2.f(composer, false, 1486919997)
            val structuralPolicy = W.f0_2.e
            // Each state is created by W.d_2.J only while its slot holds the empty marker, so
            // typed text and checkbox values persist across runs.
            if (nameSlot === empty) {
                nameSlot = W.d_2.J("", structuralPolicy)
                composer.j0(nameSlot)
            }
            val name = nameSlot as W.e0_2
            var emailSlot = A0.n_2.f(composer, false, 1486926461)
            if (emailSlot === empty) {
                emailSlot = W.d_2.J("", structuralPolicy)
                composer.j0(emailSlot)
            }
            val email = emailSlot as W.e0_2
            var dataConsentSlot = A0.n_2.f(composer, false, 1486928352)
            if (dataConsentSlot === empty) {
                dataConsentSlot = W.d_2.J(false, structuralPolicy)
                composer.j0(dataConsentSlot)
            }
            val dataConsent = dataConsentSlot as W.e0_2
            var privacySlot = A0.n_2.f(composer, false, 1486930336)
            if (privacySlot === empty) {
                privacySlot = W.d_2.J(false, structuralPolicy)
                composer.j0(privacySlot)
            }
            val privacyAccepted = privacySlot as W.e0_2
            var termsSlot = A0.n_2.f(composer, false, 1486932256)
            if (termsSlot === empty) {
                termsSlot = W.d_2.J(false, structuralPolicy)
                composer.j0(termsSlot)
            }
            val termsAccepted = termsSlot as W.e0_2
            composer.q(false)
            // Two handlers are passed to W.L_2.d: V4.E_2 with Unit as the first argument, and
            // V4.F_2 with authState.registrationState; V4.F_2 also gets onRequestSent.
            W.L_2.d(composer, Unit, V4.E_2(authViewModel, null))
            W.L_2.d(composer, authState.registrationState, V4.F_2(authState, onRequestSent, null))
            val modifierCompanion = i0.n_2.b
            val fillMaxSize = androidx.compose.foundation.layout.d_2.c
            val insetSides = H0.p_2.t
            val scrollModifier = m0.h_2.n(
                i0.a_2.b(i0.a_2.b(fillMaxSize, insetSides, C.T_2(3, 3)), insetSides, C.T_2(3, 4)),
                m0.h_2.j(composer),
            )
            val screenPadding = 24f
            val contentModifier = androidx.compose.foundation.layout.a_2.m(scrollModifier, screenPadding, 0.0F, 2)
            val arrangementTop = C.j.c
            val alignStart = i0.b_2.m
            val columnPolicy = C.y_2.a(arrangementTop, alignStart, composer, 0)
            val columnHash = app.hash.P
            val columnLocals = composer.n()
            val columnModifier = i0.a_2.d(composer, contentModifier)
            val nodeFactory = G0.j.b
            val applier = composer.a
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.m(nodeFactory)
            } else {
                composer.m0()
            }
            val setMeasurePolicy = G0.j.f
            W.d_2.R(composer, columnPolicy, setMeasurePolicy)
            val setLocals = G0.j.e
            W.d_2.R(composer, columnLocals, setLocals)
            val setHash = G0.j.g
            if (composer.O || composer.O() != columnHash) {
                c.b_2.v(columnHash, composer, columnHash, setHash)
            }
            val setModifier = G0.j.d
            W.d_2.R(composer, columnModifier, setModifier)
            val sectionGap = 20f
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, sectionGap))
            // (changed shr 3) and 0xe moves onBack's field, bits 3 to 5 of changed, into the first
            // field of the call.
            m1.k_2.b(onBack, null, composer, (changed shr 3) and 0xe)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, sectionGap))
            val localTypography = S.i3_2.a
            val titleStyle = (composer.l(localTypography) as S.h3_2).d
            S.a3_2.b(
                "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442", null,
                colors.textPrimary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle, composer,
                6, 0, 65530,
            )
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, 6f))
            val subtitleStyle = (composer.l(localTypography) as S.h3_2).j
            S.a3_2.b(
                "\u041e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0437\u0430\u044f\u0432\u043a\u0443 \u2014 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442 \u0432\u0430\u0448 \u0430\u043a\u043a\u0430\u0443\u043d\u0442",
                null, colors.textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                subtitleStyle, composer, 6, 0, 65530,
            )
            val checkboxSize = 28f
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, checkboxSize))
            // Each change handler is built once from its own state through V4.f_2 with a distinct
            // int argument, then reused on later runs.
            val nameValue = name.value as String
            composer.Z(1585554378)
            var nameChangeSlot = composer.O()
            if (nameChangeSlot === empty) {
                nameChangeSlot = V4.f_2(name, 2)
                composer.j0(nameChangeSlot)
            }
            val onNameChange = nameChangeSlot as Function1<*, *>
            composer.q(false)
            val nameKeyboard = J.b0_2(0, 1, 6, 115)
            composer.Z(1585564675)
            var moveToEmailSlot = composer.O()
            if (moveToEmailSlot === empty) {
                moveToEmailSlot = V4.e_2(emailFocus, 1)
                composer.j0(moveToEmailSlot)
            }
            val moveToEmail = moveToEmailSlot as Function1<*, *>
            composer.q(false)
            FormFields.formTextField(
                nameValue, onNameChange, null, "\u0418\u043c\u044f",
                "\u041a\u0430\u043a \u043a \u0432\u0430\u043c \u043e\u0431\u0440\u0430\u0449\u0430\u0442\u044c\u0441\u044f?",
                null, false, false, null, nameKeyboard, J.a0_2(null, moveToEmail, 59), null, null, composer,
                805334064, 0, 6628,
            )
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, 18f))
            val emailValue = email.value as String
            // The email field's modifier carries emailFocus, and its keyboard actions come from
            // C5.b_2 built around focusManager. The name and email keyboard options differ only in
            // their second and third arguments.
            val emailModifier = androidx.compose.ui.focus.a_2.a(emailFocus)
            val emailKeyboard = J.b0_2(0, 6, 7, 115)
            val clearFocus = C5.b_2(19, focusManager)
            val emailActions = J.a0_2(clearFocus, null, 62)
            composer.Z(1585572530)
            var emailChangeSlot = composer.O()
            if (emailChangeSlot === empty) {
                emailChangeSlot = V4.f_2(email, 3)
                composer.j0(emailChangeSlot)
            }
            val onEmailChange = emailChangeSlot as Function1<*, *>
            composer.q(false)
            FormFields.formTextField(
                emailValue, onEmailChange, emailModifier, "Email", "name@mail.ru", null, false, false, null,
                emailKeyboard, emailActions, null, null, composer, 805334064, 0, 6624,
            )
            composer.Z(1585588162)
            val errorMessage = authState.errorMessage
            // The error line appears only while authState.errorMessage is non-null, preceded by an
            // 8-unit gap.
            if (errorMessage != null) {
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, 8f))
                val errorStyle = (composer.l(localTypography) as S.h3_2).l
                S.a3_2.b(
                    errorMessage, null, colors.error, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    errorStyle, composer, 0, 0, 65530,
                )
            }
            composer.q(false)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, screenPadding))
            // The consent block is a full-width column. Each of its three rows holds a 28-unit
            // checkbox, a 10-unit gap, and a weighted column with a label and link text.
            val consentsModifier = androidx.compose.foundation.layout.a_2.m(
                androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0F), 2f, 0.0F, 2,
            )
            val consentsPolicy = C.y_2.a(arrangementTop, alignStart, composer, 0)
            val consentsHash = app.hash.P
            val consentsLocals = composer.n()
            val consentsMaterialized = i0.a_2.d(composer, consentsModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.m(nodeFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, consentsPolicy, setMeasurePolicy)
            W.d_2.R(composer, consentsLocals, setLocals)
            if (composer.O || composer.O() != consentsHash) {
                c.b_2.v(consentsHash, composer, consentsHash, setHash)
            }
            W.d_2.R(composer, consentsMaterialized, setModifier)

            // Personal data consent row
            val centerVertically = i0.b_2.j
            val dataRowModifier = androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0F)
            val arrangementStart = C.j.a
            val dataRowPolicy = C.x0_2.b(arrangementStart, centerVertically, composer, 48)
            val dataRowHash = app.hash.P
            val dataRowLocals = composer.n()
            val dataRowMaterialized = i0.a_2.d(composer, dataRowModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.m(nodeFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, dataRowPolicy, setMeasurePolicy)
            W.d_2.R(composer, dataRowLocals, setLocals)
            if (composer.O || composer.O() != dataRowHash) {
                c.b_2.v(dataRowHash, composer, dataRowHash, setHash)
            }
            W.d_2.R(composer, dataRowMaterialized, setModifier)
            val dataConsentChecked = dataConsent.value as Boolean
            val dataCheckboxColors = S.f1_2.l(colors.accent, colors.textSecondary, colors.surface, composer)
            val dataCheckboxModifier = androidx.compose.foundation.layout.d_2.k(modifierCompanion, checkboxSize)
            composer.Z(1030284723)
            var dataConsentChangeSlot = composer.O()
            if (dataConsentChangeSlot === empty) {
                dataConsentChangeSlot = V4.f_2(dataConsent, 4)
                composer.j0(dataConsentChangeSlot)
            }
            val onDataConsentChange = dataConsentChangeSlot as Function1<*, *>
            composer.q(false)
            S.U_2.a(dataConsentChecked, onDataConsentChange, dataCheckboxModifier, false, dataCheckboxColors, null, composer, 432, 40)
            val checkboxGap = 10f
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.k(modifierCompanion, checkboxGap))
            val dataTextModifier = C.A0_2.a()
            val dataTextPolicy = C.y_2.a(arrangementTop, alignStart, composer, 0)
            val dataTextHash = app.hash.P
            val dataTextLocals = composer.n()
            val dataTextMaterialized = i0.a_2.d(composer, dataTextModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.m(nodeFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, dataTextPolicy, setMeasurePolicy)
            W.d_2.R(composer, dataTextLocals, setLocals)
            if (composer.O || composer.O() != dataTextHash) {
                c.b_2.v(dataTextHash, composer, dataTextHash, setHash)
            }
            W.d_2.R(composer, dataTextMaterialized, setModifier)
            val dataLabelSize = a7.l_2.E(13)
            val dataLabelLineHeight = a7.l_2.E(18)
            S.a3_2.b(
                "\u0421\u043e\u0433\u043b\u0430\u0441\u0438\u0435 \u043d\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443 \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445",
                null, colors.textPrimary, dataLabelSize, null, null, null, 0L, null, null, dataLabelLineHeight, 0,
                false, 0, 0, null, null, composer, 3078, 6, 130034,
            )
            val linkGap = 4f
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, linkGap))
            val dataLinks = P0.c_2()
            val mediumWeight = U0.k_2.r
            val dataLinkFontSize = a7.l_2.E(12)
            val dataLinkColor = colors.accent
            val linkStyle = P0.C_2(
                dataLinkColor, dataLinkFontSize, mediumWeight, null, null, null, null, 0L, null, null, null, 0L, null,
                null, 65528,
            )
            val separatorFontSize = a7.l_2.E(12)
            val separatorColor = colors.textSecondary
            val separatorStyle = P0.C_2(
                separatorColor, separatorFontSize, null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                65532,
            )
            // Each link is built as nested pairs: the index from f encloses the index from g. Each
            // is passed to e in a finally block, inner first, so the style index is handed back
            // before the link index even when c throws. Separators use only a style index.
            val consentLink = dataLinks.f(P0.k_2("https://site.example/legal/consent", null, 6))
            try {
                val styleIndex = dataLinks.g(linkStyle)
                try {
                    dataLinks.c("\u0421\u043e\u0433\u043b\u0430\u0441\u0438\u0435 \u041f\u0414\u043d")
                } finally {
                    dataLinks.e(styleIndex)
                }
            } finally {
                dataLinks.e(consentLink)
            }
            val firstSeparator = dataLinks.g(separatorStyle)
            try {
                dataLinks.c("  \u00b7  ")
            } finally {
                dataLinks.e(firstSeparator)
            }
            val personalDataLink = dataLinks.f(P0.k_2("https://site.example/legal/personal-data", null, 6))
            try {
                val styleIndex = dataLinks.g(linkStyle)
                try {
                    dataLinks.c("\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u041f\u0414\u043d")
                } finally {
                    dataLinks.e(styleIndex)
                }
            } finally {
                dataLinks.e(personalDataLink)
            }
            val secondSeparator = dataLinks.g(separatorStyle)
            try {
                dataLinks.c("  \u00b7  ")
            } finally {
                dataLinks.e(secondSeparator)
            }
            val userRightsLink = dataLinks.f(P0.k_2("https://site.example/legal/user-rights", null, 6))
            try {
                val styleIndex = dataLinks.g(linkStyle)
                try {
                    dataLinks.c("\u041c\u043e\u0438 \u043f\u0440\u0430\u0432\u0430")
                } finally {
                    dataLinks.e(styleIndex)
                }
            } finally {
                dataLinks.e(userRightsLink)
            }
            // The assembled text from dataLinks.h() is drawn with P0.J_2 carrying a 12 font size
            // and 18 line height.
            S.a3_2.c(
                dataLinks.h(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                P0.J_2(0L, a7.l_2.E(12), null, null, 0L, 0, a7.l_2.E(18), 16646141), composer, 0, 12582912, 131070,
            )
            composer.q(true)
            composer.q(true)
            val rowGap = 12f
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, rowGap))

            // Privacy policy row
            val privacyRowModifier = androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0F)
            val privacyRowPolicy = C.x0_2.b(arrangementStart, centerVertically, composer, 48)
            val privacyRowHash = app.hash.P
            val privacyRowLocals = composer.n()
            val privacyRowMaterialized = i0.a_2.d(composer, privacyRowModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.m(nodeFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, privacyRowPolicy, setMeasurePolicy)
            W.d_2.R(composer, privacyRowLocals, setLocals)
            if (composer.O || composer.O() != privacyRowHash) {
                c.b_2.v(privacyRowHash, composer, privacyRowHash, setHash)
            }
            W.d_2.R(composer, privacyRowMaterialized, setModifier)
            val privacyChecked = privacyAccepted.value as Boolean
            val privacyCheckboxColors = S.f1_2.l(colors.accent, colors.textSecondary, colors.surface, composer)
            val privacyCheckboxModifier = androidx.compose.foundation.layout.d_2.k(modifierCompanion, checkboxSize)
            composer.Z(1030369875)
            var privacyChangeSlot = composer.O()
            if (privacyChangeSlot === empty) {
                privacyChangeSlot = V4.f_2(privacyAccepted, 5)
                composer.j0(privacyChangeSlot)
            }
            val onPrivacyChange = privacyChangeSlot as Function1<*, *>
            composer.q(false)
            S.U_2.a(privacyChecked, onPrivacyChange, privacyCheckboxModifier, false, privacyCheckboxColors, null, composer, 432, 40)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.k(modifierCompanion, checkboxGap))
            val privacyTextModifier = C.A0_2.a()
            val privacyTextPolicy = C.y_2.a(arrangementTop, alignStart, composer, 0)
            val privacyTextHash = app.hash.P
            val privacyTextLocals = composer.n()
            val privacyTextMaterialized = i0.a_2.d(composer, privacyTextModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.m(nodeFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, privacyTextPolicy, setMeasurePolicy)
            W.d_2.R(composer, privacyTextLocals, setLocals)
            if (composer.O || composer.O() != privacyTextHash) {
                c.b_2.v(privacyTextHash, composer, privacyTextHash, setHash)
            }
            W.d_2.R(composer, privacyTextMaterialized, setModifier)
            val privacyLabelSize = a7.l_2.E(13)
            val privacyLabelLineHeight = a7.l_2.E(18)
            S.a3_2.b(
                "\u041f\u0440\u0438\u043d\u0438\u043c\u0430\u044e \u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0443 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438",
                null, colors.textPrimary, privacyLabelSize, null, null, null, 0L, null, null, privacyLabelLineHeight,
                0, false, 0, 0, null, null, composer, 3078, 6, 130034,
            )
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, linkGap))
            val privacyLinks = P0.c_2()
            val privacyLinkFontSize = a7.l_2.E(12)
            val privacyLinkColor = colors.accent
            val privacyLinkStyle = P0.C_2(
                privacyLinkColor, privacyLinkFontSize, mediumWeight, null, null, null, null, 0L, null, null, null, 0L,
                null, null, 65528,
            )
            val privacyLink = privacyLinks.f(P0.k_2("https://site.example/legal/privacy", null, 6))
            try {
                val styleIndex = privacyLinks.g(privacyLinkStyle)
                try {
                    privacyLinks.c("\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438")
                } finally {
                    privacyLinks.e(styleIndex)
                }
            } finally {
                privacyLinks.e(privacyLink)
            }
            S.a3_2.c(
                privacyLinks.h(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                P0.J_2(0L, a7.l_2.E(12), null, null, 0L, 0, a7.l_2.E(18), 16646141), composer, 0, 12582912, 131070,
            )
            composer.s()
            composer.s()
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, rowGap))

            // Terms of use row
            val termsRowModifier = androidx.compose.foundation.layout.d_2.d(modifierCompanion)
            val termsRowPolicy = C.x0_2.b(arrangementStart, centerVertically, composer, 48)
            val termsRowHash = W.d_2.D(composer)
            val termsRowLocals = composer.n()
            val termsRowMaterialized = i0.a_2.d(composer, termsRowModifier)
            val termsRowFactory = G0.j.a()
            if (composer.z() !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.D()) {
                composer.m(termsRowFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, termsRowPolicy, G0.j.c())
            W.d_2.R(composer, termsRowLocals, G0.j.e())
            val termsRowSetHash = G0.j.b()
            if (composer.D() || composer.O() != termsRowHash) {
                c.b_2.v(termsRowHash, composer, termsRowHash, termsRowSetHash)
            }
            W.d_2.R(composer, termsRowMaterialized, G0.j.d())
            val termsChecked = termsAccepted.value as Boolean
            val termsCheckboxColors = S.f1_2.l(colors.accent, colors.textSecondary, colors.surface, composer)
            val termsCheckboxModifier = androidx.compose.foundation.layout.d_2.k(modifierCompanion, checkboxSize)
            composer.Z(1030431825)
            var termsChangeSlot = composer.O()
            if (termsChangeSlot === empty) {
                termsChangeSlot = V4.f_2(termsAccepted, 6)
                composer.j0(termsChangeSlot)
            }
            val onTermsChange = termsChangeSlot as Function1<*, *>
            composer.t()
            S.U_2.a(termsChecked, onTermsChange, termsCheckboxModifier, false, termsCheckboxColors, null, composer, 432, 40)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.k(modifierCompanion, checkboxGap))
            val termsTextModifier = C.A0_2.a()
            val termsTextPolicy = C.y_2.a(arrangementTop, alignStart, composer, 0)
            val termsTextHash = W.d_2.D(composer)
            val termsTextLocals = app.state.A()
            val termsTextMaterialized = i0.a_2.d(composer, termsTextModifier)
            val termsTextFactory = G0.j.a()
            if (composer.z() !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.D()) {
                composer.m(termsTextFactory)
            } else {
                composer.m0()
            }
            W.d_2.R(composer, termsTextPolicy, G0.j.c())
            W.d_2.R(composer, termsTextLocals, G0.j.e())
            val termsTextSetHash = G0.j.b()
            if (composer.D() || composer.O() != termsTextHash) {
                c.b_2.v(termsTextHash, composer, termsTextHash, termsTextSetHash)
            }
            W.d_2.R(composer, termsTextMaterialized, G0.j.d())
            val termsLabelSize = a7.l_2.E(13)
            val termsLabelColor = colors.textPrimary
            val termsLabelLineHeight = a7.l_2.E(18)
            S.a3_2.b(
                "\u041f\u0440\u0438\u043d\u0438\u043c\u0430\u044e \u0423\u0441\u043b\u043e\u0432\u0438\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f",
                null, termsLabelColor, termsLabelSize, null, null, null, 0L, null, null, termsLabelLineHeight, 0,
                false, 0, 0, null, null, composer, 3078, 6, 130034,
            )
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, linkGap))
            val termsLinks = P0.c_2()
            val termsLinkColor = colors.accent
            val termsLinkFontSize = a7.l_2.E(12)
            val termsLinkStyle = P0.C_2(
                termsLinkColor, termsLinkFontSize, mediumWeight, null, null, null, null, 0L, null, null, null, 0L,
                null, null, 65528,
            )
            val termsLink = termsLinks.f(P0.k_2("https://site.example/legal/terms", null, 6))
            try {
                val styleIndex = termsLinks.g(termsLinkStyle)
                try {
                    termsLinks.c("\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f")
                } finally {
                    termsLinks.e(styleIndex)
                }
            } finally {
                termsLinks.e(termsLink)
            }
            S.a3_2.c(
                termsLinks.h(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                P0.J_2(0L, a7.l_2.E(12), null, null, 0L, 0, a7.l_2.E(18), 16646141), composer, 0, 12582912, 131070,
            )
            composer.s()
            composer.s()
            composer.s()
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, screenPadding))
            C.c_2.b(composer, C.B_2.a(modifierCompanion))
            // Submitting needs both fields filled, all three consents given and no request in flight.
            val canSubmit = !(name.value as String).isBlank() &&
                !(email.value as String).isBlank() &&
                dataConsent.value as Boolean &&
                privacyAccepted.value as Boolean &&
                termsAccepted.value as Boolean &&
                !authState.isLoading
            // Example: a non-blank name, a blank email, all consents given and not loading still
            // gives canSubmit false. The onClick V4.i_2 gets the name and email states themselves,
            // not their current strings.
            Buttons.primaryButton(
                "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443",
                V4.i_2(authViewModel, name, email, 1), null, null, canSubmit, authState.isLoading, composer, 6, 12,
            )
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, 36f))
            composer.s()
            // The restart object is handed to scope.f here, built from the three arguments and the
            // original changed value.
            val scope = composer.u()
            if (scope != null) {
                scope.f(V4.x_2(authViewModel as Any, onBack as Any, onRequestSent as Any, changed, 1))
            }
        }

        /**
         * A row of three options for LIGHT, DARK and SYSTEM. The option equal to currentPreference
         * gets the tinted accent background, weight U0.k_2.s and the accent color; the others get
         * p0.t_2.f, U0.k_2.r and textSecondary. The skip test uses mask 0x5b against 18.
         */
        @JvmStatic
        fun ThemeSelector(
            currentPreference: ThemeMode,
            onPreferenceChanged: Function1<ThemeMode, Unit>,
            composerParam: W.n_2,
            changed: Int,
        ) {
            val composer = composerParam as W.s
            composer.b0(1998482513)
            var dirty = if ((changed and 0xe) == 0) (if (composer.g(currentPreference)) 4 else 2) or changed else changed
            if ((changed and 0x70) == 0) {
                dirty = dirty or (if (composer.i(onPreferenceChanged)) 32 else 16)
            }
            if ((dirty and 0x5b) == 18 && composer.E()) {
                composer.T()
            } else {
                composer.Z(-897549535)
                val colors = composer.l(LocalAppColors) as AppColors
                composer.q(false)
                val options = listOf(
                    Pair(ThemeMode.LIGHT, "\u0421\u0432\u0435\u0442\u043b\u0430\u044f"),
                    Pair(ThemeMode.DARK, "\u0422\u0451\u043c\u043d\u0430\u044f"),
                    Pair(ThemeMode.SYSTEM, "\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f"),
                )
                val cardModifier = y0.c_2.r(
                    androidx.compose.foundation.layout.d_2.c(i0.n_2.b, 1.0F),
                    CardShape,
                )
                val surface = colors.surface
                val rectangleShape = p0.M_2.a
                val backgroundModifier = androidx.compose.foundation.a_2.b(cardModifier, surface, rectangleShape)
                val cornerRadius = 10f
                val rowModifier = androidx.compose.foundation.layout.a_2.l(backgroundModifier, 12f, cornerRadius)
                val centerVertically = i0.b_2.k
                val rowPolicy = C.x0_2.b(C.j.a, centerVertically, composer, 48)
                val rowHash = app.hash.P
                val rowLocals = composer.n()
                val rowMaterialized = i0.a_2.d(composer, rowModifier)
                val rowFactory = G0.j.b
                val hasApplier = composer.a is W.e_2
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composer.d0()
                if (composer.O) {
                    composer.m(rowFactory)
                } else {
                    composer.m0()
                }
                W.d_2.R(composer, rowPolicy, G0.j.f)
                W.d_2.R(composer, rowLocals, G0.j.e)
                val rowSetHash = G0.j.g
                if (composer.O || composer.O() != rowHash) {
                    c.b_2.v(rowHash, composer, rowHash, rowSetHash)
                }
                W.d_2.R(composer, rowMaterialized, G0.j.d)
                composer.Z(188076517)
                for (option in options) {
                    val mode = option.first
                    val label = option.second
                    // selected compares enum values, so at most one option is selected for any
                    // currentPreference.
                    val selected = mode == currentPreference
                    val optionShapeModifier = y0.c_2.r(C.A0_2.a(), I.e_2.b(cornerRadius))
                    // textColor is declared inside the loop, so switching it to textSecondary for
                    // an unselected option does not carry into the next option.
                    var textColor = colors.accent
                    val optionBackground = androidx.compose.foundation.a_2.b(
                        optionShapeModifier,
                        if (selected) p0.t_2.c(textColor, 0.12F) else p0.t_2.f,
                        rectangleShape,
                    )
                    composer.Z(105437833)
                    // The click handler W4.I_2 is rebuilt when the callback field reads 32
                    // (different) or the composer reports mode as changed; otherwise the kept
                    // handler is reused.
                    val clickInvalid = ((dirty and 0x70) == 32) or composer.g(mode)
                    var clickSlot = composer.O()
                    if (clickInvalid || clickSlot === W.m_2.a) {
                        clickSlot = W4.I_2(onPreferenceChanged as Any, 0, mode as Any)
                        composer.j0(clickSlot)
                    }
                    val onClick = clickSlot as Function0<*>
                    composer.q(false)
                    val optionModifier = androidx.compose.foundation.layout.a_2.m(
                        androidx.compose.foundation.a_2.f(optionBackground, false, null, onClick, 7),
                        0.0F,
                        cornerRadius,
                        1,
                    )
                    val optionPolicy = C.q_2.e(i0.b_2.e, false)
                    val optionHash = app.hash.P
                    val optionLocals = composer.n()
                    val optionMaterialized = i0.a_2.d(composer, optionModifier)
                    val optionFactory = G0.j.b
                    if (!hasApplier) {
                        W.d_2.E()
                        throw NullPointerException()
                    }
                    composer.d0()
                    if (composer.O) {
                        composer.m(optionFactory)
                    } else {
                        composer.m0()
                    }
                    W.d_2.R(composer, optionPolicy, G0.j.f)
                    W.d_2.R(composer, optionLocals, G0.j.e)
                    val optionSetHash = G0.j.g
                    if (composer.O || composer.O() != optionHash) {
                        c.b_2.v(optionHash, composer, optionHash, optionSetHash)
                    }
                    W.d_2.R(composer, optionMaterialized, G0.j.d)
                    val fontSize = a7.l_2.E(14)
                    val weight = if (selected) U0.k_2.s else U0.k_2.r
                    if (!selected) {
                        textColor = colors.textSecondary
                    }
                    S.a3_2.b(
                        label, null, textColor, fontSize, null, weight, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, null, composer, 3072, 0, 131026,
                    )
                    composer.q(true)
                }
                composer.q(false)
                composer.q(true)
            }
            val scope = composer.u()
            if (scope != null) {
                scope.d = W4.H_2(currentPreference, onPreferenceChanged, changed, 1)
            }
        }

        /**
         * A row with one option per FontScale value, compared with the state read from
         * LocalFontScale. Its only skip test is changed == 0 with composer.E() true, since it has
         * no parameters.
         */
        @JvmStatic
        fun FontScaleSelector(composerParam: W.n_2, changed: Int) {
            val composer = composerParam as W.s
            composer.b0(-1381972877)
            if (changed == 0 && composer.E()) {
                composer.T()
            } else {
                composer.Z(-897549535)
                val colors = composer.l(LocalAppColors) as AppColors
                composer.q(false)
                val context = composer.l(AndroidCompositionLocals_androidKt.b) as Context
                val fontScaleState = composer.l(LocalFontScale) as W.e0_2
                val cardModifier = y0.c_2.r(
                    androidx.compose.foundation.layout.d_2.c(i0.n_2.b, 1.0F),
                    CardShape,
                )
                val surface = colors.surface
                val rectangleShape = p0.M_2.a
                val backgroundModifier = androidx.compose.foundation.a_2.b(cardModifier, surface, rectangleShape)
                val cornerRadius = 10f
                val rowModifier = androidx.compose.foundation.layout.a_2.l(backgroundModifier, 12f, cornerRadius)
                val centerVertically = i0.b_2.k
                val rowPolicy = C.x0_2.b(C.j.a, centerVertically, composer, 48)
                val rowHash = app.hash.P
                val rowLocals = composer.n()
                val rowMaterialized = i0.a_2.d(composer, rowModifier)
                val rowFactory = G0.j.b
                val hasApplier = composer.a is W.e_2
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composer.d0()
                if (composer.O) {
                    composer.m(rowFactory)
                } else {
                    composer.m0()
                }
                W.d_2.R(composer, rowPolicy, G0.j.f)
                W.d_2.R(composer, rowLocals, G0.j.e)
                val rowSetHash = G0.j.g
                if (composer.O || composer.O() != rowHash) {
                    c.b_2.v(rowHash, composer, rowHash, rowSetHash)
                }
                W.d_2.R(composer, rowMaterialized, G0.j.d)
                composer.Z(-2021121640)
                for (scale in FontScale.values()) {
                    // An option is selected when it equals the current state value. Its click
                    // handler W4.J_2 gets the state, the scale and the context, and is built anew
                    // on every run rather than kept in a slot.
                    val selected = scale == fontScaleState.value
                    val optionShapeModifier = y0.c_2.r(C.A0_2.a(), I.e_2.b(cornerRadius))
                    val accent = colors.accent
                    val optionModifier = androidx.compose.foundation.layout.a_2.m(
                        androidx.compose.foundation.a_2.f(
                            androidx.compose.foundation.a_2.b(
                                optionShapeModifier,
                                if (selected) p0.t_2.c(accent, 0.12F) else p0.t_2.f,
                                rectangleShape,
                            ),
                            false,
                            null,
                            W4.J_2(fontScaleState, scale, context, 0),
                            7,
                        ),
                        0.0F,
                        cornerRadius,
                        1,
                    )
                    val optionPolicy = C.q_2.e(i0.b_2.e, false)
                    val optionHash = app.hash.P
                    val optionLocals = composer.n()
                    val optionMaterialized = i0.a_2.d(composer, optionModifier)
                    val optionFactory = G0.j.b
                    if (!hasApplier) {
                        W.d_2.E()
                        throw NullPointerException()
                    }
                    composer.d0()
                    if (composer.O) {
                        composer.m(optionFactory)
                    } else {
                        composer.m0()
                    }
                    W.d_2.R(composer, optionPolicy, G0.j.f)
                    W.d_2.R(composer, optionLocals, G0.j.e)
                    val optionSetHash = G0.j.g
                    if (composer.O || composer.O() != optionHash) {
                        c.b_2.v(optionHash, composer, optionHash, optionSetHash)
                    }
                    W.d_2.R(composer, optionMaterialized, G0.j.d)
                    val label = scale.label
                    val fontSize = a7.l_2.E(12)
                    val weight = if (selected) U0.k_2.s else U0.k_2.r
                    S.a3_2.b(
                        label, null, if (selected) accent else colors.textSecondary, fontSize, null, weight, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131026,
                    )
                    composer.q(true)
                }
                composer.q(false)
                composer.q(true)
            }
            val scope = composer.u()
            if (scope != null) {
                scope.d = V4.q_2(changed, 3)
            }
        }

        /**
         * Gives a readable name for a reflective type. Arrays get a base name plus one "[]" per
         * element counted in seq, other classes their getName, and any other Type its toString.
         */
        @JvmStatic
        fun toTypeName(type: Type): String {
            if (type is Class<*>) {
                if (type.isArray) {
                    // seq comes from D6.l_2.S applied to the array class with C6.m_2.o. The base
                    // name is that of the element D6.l_2.U picks from seq, and the suffix count is
                    // the number of elements in seq.
                    val seq = D6.l_2.S(type, C6.m_2.o)
                    val builder = StringBuilder().append((D6.l_2.U(seq) as Class<*>).name)
                    var count = 0
                    val it = seq.iterator()
                    while (it.hasNext()) {
                        it.next()
                        // count grows per element, and an overflow past Int.MAX_VALUE throws
                        // ArithmeticException instead of wrapping.
                        if ((++count) < 0) throw ArithmeticException("Count overflow has happened.")
                    }
                    return builder.append(E6.t_2.H0(count, "[]")).toString()
                }
                return type.name
            }
            return type.toString()
        }

        /**
         * Only KClass classifiers are handled; a type parameter classifier throws
         * UnsupportedOperationException. asWrapper picks m1.k_2.r instead of m1.k_2.q for the
         * class. toJavaTypeProjection always passes true, while array elements are converted with
         * false.
         */
        @JvmStatic
        fun toJavaType(type: KType, asWrapper: Boolean): Type {
            val classifier = type.classifier
            if (classifier !is KClass<*>) {
                throw UnsupportedOperationException("Unsupported type classifier: $type")
            }
            val jClass: Class<*> = if (asWrapper) m1.k_2.r(classifier) else m1.k_2.q(classifier)
            var result: Type = jClass
            val arguments = type.arguments
            // Without type arguments the class alone is the result, e.g. for String.
            if (arguments.isEmpty()) {
                return result
            }
            // Arrays of primitives, such as IntArray, return the class directly; other arrays must
            // carry exactly one argument. A star or in projection keeps the array class. An
            // invariant or out projection converts the element, and the result becomes C6.a_2 only
            // when that element is not a plain Class, as for an array of List<String>.
            if (jClass.isArray) {
                if (jClass.componentType.isPrimitive) {
                    return result
                }
                val projection = arguments.singleOrNull()
                    ?: throw IllegalArgumentException("kotlin.Array must have exactly one type argument: $type")
                when (projection.variance) {
                    null, KVariance.IN -> {}
                    KVariance.INVARIANT, KVariance.OUT -> {
                        // projection.type is non-null here because only star projections have a
                        // null variance, and those take the other branch.
                        val elementType = toJavaType(projection.type!!, false)
                        if (elementType !is Class<*>) {
                            result = C6.a_2(elementType)
                        }
                    }
                }
                return result
            }
            // Non-array generic types go to buildParameterizedType with all arguments in KType
            // order.
            return buildParameterizedType(arguments, jClass)
        }

        /**
         * Size 0 means an absent bundle and returns null without moving the parcel. Otherwise the
         * position is set to start + size after readBundle, so the next field starts at the
         * declared boundary however much readBundle consumed. Example: start 40 and size 24 leave
         * the position at 64.
         */
        @JvmStatic
        fun readBundle(parcel: Parcel, header: Int): Bundle? {
            val size = readFieldSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val bundle = parcel.readBundle()
            parcel.setDataPosition(start + size)
            return bundle
        }

        /**
         * Same null-on-zero and jump-to-boundary contract as readBundle. The object comes from
         * creator.createFromParcel, and bytes the creator leaves unread inside the field are
         * skipped by the jump.
         */
        @JvmStatic
        fun <T : Parcelable> readParcelable(parcel: Parcel, header: Int, creator: Parcelable.Creator<T>): T? {
            val size = readFieldSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val parcelable = creator.createFromParcel(parcel)
            parcel.setDataPosition(start + size)
            return parcelable
        }

        /**
         * Builds C6.k_2 from the raw class, an owner and the converted arguments. A top-level
         * class gets a null owner and all arguments; a static nested class gets its declaring
         * class as a plain owner.
         */
        @JvmStatic
        fun buildParameterizedType(list: List<KTypeProjection>, c2: Class<*>): C6.k_2 {
            val declaringClass = c2.declaringClass
            if (declaringClass == null) {
                val arrayList = ArrayList<Type>(list.size)
                for (projection in list) {
                    arrayList.add(toJavaTypeProjection(projection))
                }
                return C6.k_2(c2, null, arrayList)
            }
            if (Modifier.isStatic(c2.modifiers)) {
                val arrayList = ArrayList<Type>(list.size)
                for (projection in list) {
                    arrayList.add(toJavaTypeProjection(projection))
                }
                return C6.k_2(c2, declaringClass, arrayList)
            }
            // Inner class: its own arguments come first, the rest belong to the outer class.
            val size = c2.typeParameters.size
            val outerType = buildParameterizedType(list.subList(size, list.size), declaringClass)
            val projectionList = list.subList(0, size)
            val arrayList = ArrayList<Type>(projectionList.size)
            for (projection in projectionList) {
                arrayList.add(toJavaTypeProjection(projection))
            }
            return C6.k_2(c2, outerType, arrayList)
        }

        /**
         * Same contract as readBundle: a size 0 field reads as null, and after readString the
         * position jumps to start + size.
         */
        @JvmStatic
        fun readString(parcel: Parcel, header: Int): String? {
            val size = readFieldSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val value = parcel.readString()
            parcel.setDataPosition(start + size)
            return value
        }

        /**
         * Same contract as readBundle, with the array built by createTypedArray using creator.
         */
        @JvmStatic
        fun <T> readTypedArray(parcel: Parcel, header: Int, creator: Parcelable.Creator<T>): Array<T>? {
            val size = readFieldSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val values = parcel.createTypedArray(creator)
            parcel.setDataPosition(start + size)
            return values
        }

        /**
         * Throws G6.r whenever the position differs from end, whether the reader stopped short or
         * went past; the message names only the end offset. The end it expects is the value
         * returned by readObjectHeader.
         */
        @JvmStatic
        fun ensureAtEnd(parcel: Parcel, end: Int) {
            if (parcel.dataPosition() != end) {
                val message = "Overread allowed size end=$end"
                throw G6.r(message, parcel)
            }
        }

        /**
         * Cube root from a bit-level initial guess refined by two Newton steps.
         */
        @JvmStatic
        fun fastCbrt(value: Float): Float {
            // The first estimate comes from dividing the float's raw bits by three and adding a
            // fixed offset. For a negative input, toLong sign-extends the bits before the
            // 0x1ffffffffL mask is applied.
            val estimate = java.lang.Float.intBitsToFloat(
                ((java.lang.Float.floatToRawIntBits(value).toLong() and 0x1ffffffffL) / 3).toInt() + 709952852,
            )
            // Each line is one Newton step for x³ = value, x − (x − value/x²)/3. Example with
            // value 8 and x = 2.1: 8/4.41 ≈ 1.814, so x becomes 2.1 − 0.286/3 ≈ 2.005, and the
            // second step gives about 2.0000.
            val refined = estimate - (estimate - value / (estimate * estimate)) * 0.33333334F
            return refined - (refined - value / (refined * refined)) * 0.33333334F
        }

        /**
         * Returns the cached icon when present. Otherwise it builds the icon once with a fill from
         * p0.t_2.b, stores it in chatBubbleOutlineIcon and returns it, so repeated calls give the
         * same object. The path holds two closed contours, each ended by f().
         */
        @JvmStatic
        fun getChatBubbleOutline(): v0.d_2 {
            val cached = chatBubbleOutlineIcon
            if (cached != null) {
                return cached
            }
            val builder = v0.c_2("Filled.ChatBubbleOutline", false)
            val fill = p0.U_2(p0.t_2.b)
            val path = W.a1_2(2)
            path.n(20.0F, 2.0F)
            path.l(4.0F, 2.0F)
            path.h(-1.1F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F)
            path.r(18.0F)
            path.m(4.0F, -4.0F)
            path.k(14.0F)
            path.h(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F)
            path.l(22.0F, 4.0F)
            path.h(0.0F, -1.1F, -0.9F, -2.0F, -2.0F, -2.0F)
            path.f()
            path.n(20.0F, 16.0F)
            path.l(6.0F, 16.0F)
            path.m(-2.0F, 2.0F)
            path.l(4.0F, 4.0F)
            path.k(16.0F)
            path.r(12.0F)
            path.f()
            // The path's o field and the fill go to v0.c_2.a before b() produces the icon, so the
            // path must be complete at this point.
            v0.c_2.a(builder, path.o, 0, fill)
            val icon = builder.b()
            chatBubbleOutlineIcon = icon
            return icon
        }

        /**
         * Same build-once caching as getChatBubbleOutline, stored in favoriteBorderIcon. Its path
         * starts from A0.n_2.c(16.5F, 3.0F) and has two closed contours.
         */
        @JvmStatic
        fun getFavoriteBorder(): v0.d_2 {
            val cached = favoriteBorderIcon
            if (cached != null) {
                return cached
            }
            val builder = v0.c_2("Filled.FavoriteBorder", false)
            val fill = p0.U_2(p0.t_2.b)
            val path = A0.n_2.c(16.5F, 3.0F)
            path.h(-1.74F, 0.0F, -3.41F, 0.81F, -4.5F, 2.09F)
            path.g(10.91F, 3.81F, 9.24F, 3.0F, 7.5F, 3.0F)
            path.g(4.42F, 3.0F, 2.0F, 5.42F, 2.0F, 8.5F)
            path.h(0.0F, 3.78F, 3.4F, 6.86F, 8.55F, 11.54F)
            path.l(12.0F, 21.35F)
            path.m(1.45F, -1.32F)
            path.g(18.6F, 15.36F, 22.0F, 12.28F, 22.0F, 8.5F)
            path.g(22.0F, 5.42F, 19.58F, 3.0F, 16.5F, 3.0F)
            path.f()
            path.n(12.1F, 18.55F)
            path.m(-0.1F, 0.1F)
            path.m(-0.1F, -0.1F)
            path.g(7.14F, 14.24F, 4.0F, 11.39F, 4.0F, 8.5F)
            path.g(4.0F, 6.5F, 5.5F, 5.0F, 7.5F, 5.0F)
            path.h(1.54F, 0.0F, 3.04F, 0.99F, 3.57F, 2.36F)
            path.k(1.87F)
            path.g(13.46F, 5.99F, 14.96F, 5.0F, 16.5F, 5.0F)
            path.h(2.0F, 0.0F, 3.5F, 1.5F, 3.5F, 3.5F)
            path.h(0.0F, 2.89F, -3.14F, 5.74F, -7.9F, 10.05F)
            path.f()
            v0.c_2.a(builder, path.o, 0, fill)
            val icon = builder.b()
            favoriteBorderIcon = icon
            return icon
        }

        /**
         * Creates the completer and its future, sets completer.b to that future, and tags the
         * completer with the resolver's class before handing it to attachCompleter. A non-null
         * return from attachCompleter replaces the tag. An Exception thrown there is passed to
         * future.p.j rather than propagating, so the caller always gets the future back.
         */
        @JvmStatic
        fun getFuture(resolver: g1.i_2): g1.k_2 {
            val completer = g1.h_2()
            completer.c = g1.m_2()
            val future = g1.k_2(completer)
            completer.b = future
            completer.a = resolver.javaClass
            try {
                val tag = resolver.attachCompleter(completer)
                if (tag != null) {
                    completer.a = tag
                }
            } catch (e: Exception) {
                future.p.j(e)
            }
            return future
        }

        /**
         * Star projections, with null variance, map to C6.o_2.c. Other projections convert their
         * type with asWrapper true; IN places it in C6.o_2's second argument and OUT in its first.
         */
        @JvmStatic
        fun toJavaTypeProjection(typeProjection: KTypeProjection): Type {
            val kvariance = typeProjection.variance ?: return C6.o_2.c
            val projectedType = typeProjection.type!!
            return when (kvariance) {
                KVariance.INVARIANT -> toJavaType(projectedType, true)
                KVariance.IN -> C6.o_2(null, toJavaType(projectedType, true))
                KVariance.OUT -> C6.o_2(toJavaType(projectedType, true), null)
            }
        }

        /**
         * Same build-once caching, stored in playCircleIcon. It has two closed contours, the
         * second starting at (9.5, 16.5).
         */
        @JvmStatic
        fun getPlayCircle(): v0.d_2 {
            val cached = playCircleIcon
            if (cached != null) {
                return cached
            }
            val builder = v0.c_2("Filled.PlayCircle", false)
            val fill = p0.U_2(p0.t_2.b)
            val path = A0.n_2.c(12.0F, 2.0F)
            path.g(6.48F, 2.0F, 2.0F, 6.48F, 2.0F, 12.0F)
            path.p(4.48F, 10.0F, 10.0F, 10.0F)
            path.p(10.0F, -4.48F, 10.0F, -10.0F)
            path.o(17.52F, 2.0F, 12.0F, 2.0F)
            path.f()
            path.n(9.5F, 16.5F)
            path.r(-9.0F)
            path.m(7.0F, 4.5F)
            path.l(9.5F, 16.5F)
            path.f()
            v0.c_2.a(builder, path.o, 0, fill)
            val icon = builder.b()
            playCircleIcon = icon
            return icon
        }

        /**
         * At a line boundary the paragraph direction applies, elsewhere the bidi run direction.
         */
        @JvmStatic
        fun resolveTextDirection(layout: P0.G_2, offset: Int): a1.h_2 {
            // Empty text goes straight to layout.j. Otherwise layout.a is used when the character
            // before or after the offset lies on the same line by layout.f, and layout.j only when
            // neither does. Example: in a single line of length 5, offset 0 compares with offset 1
            // and takes layout.a.
            if (layout.a.a.length != 0) {
                val line = layout.f(offset)
                if (offset != 0 && line == layout.f(offset - 1) || offset != layout.a.a.o.length && line == layout.f(offset + 1)) {
                    return layout.a(offset)
                }
            }
            return layout.j(offset)
        }

        /**
         * Waits for [future] ignoring interrupts, then restores the interrupt flag if one arrived.
         */
        @JvmStatic
        fun getUninterruptibly(future: Future<*>): Any? {
            // The flag is restored only after get returns or fails, not inside the loop.
            // Future.get throws InterruptedException at once while the thread's interrupt flag is
            // set, so restoring it early would make the loop spin. Other failures, such as
            // ExecutionException or CancellationException, are rethrown unchanged.
            var interrupted = false
            while (true) {
                val value: Any?
                try {
                    value = future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                    continue
                } catch (e: Throwable) {
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                    throw e
                }
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
                return value
            }
        }

        /**
         * Wraps c as an invariant KTypeProjection, the form toJavaTypeProjection converts through
         * toJavaType(type, true).
         */
        @JvmStatic
        fun invariantProjection(c: kotlin.jvm.internal.C_2): KTypeProjection = KTypeProjection(KVariance.INVARIANT, c)
    }
}
