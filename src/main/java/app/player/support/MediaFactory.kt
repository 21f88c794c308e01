/*
 * Implements many small callback interfaces in one class; in this code the integer variant changes
 * only toString. The companion builds typefaces from a family name, weight and style code, parses
 * file and path strings into okio paths, divides and clamps long values, and hands out a shared
 * float array. Subtitle support maps eight MIME types to reader classes and to cue type 1 or 2,
 * and throws for any other type. Codec lookups pass straight to MediaCodecList. Several interface
 * methods throw UnsupportedOperationException or return fixed values.
 */
package app.player.support

import android.content.Context
import android.graphics.Typeface
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.wifi.WifiManager
import app.codecs.CodecSupport
import app.crash.CrashDefaults
import app.crypto.SessionFactory
import app.datastore.FontFamilyRef
import app.datastore.FontWeightValue
import app.datastore.MessageReadAction
import app.datastore.TextDecorationValue
import app.errors.ErrorHandler
import app.errors.HandlerException
import app.events.ChatLoadAction
import app.geometry.Rects
import app.paths.PathParser
import app.player.dvb.DvbReader
import app.player.extract.ErrorInfo
import app.player.extract.RetryAction
import app.player.extract.SendMediaAction
import app.player.format.TrackFormat
import app.player.mp4vtt.Mp4VttReader
import app.player.pgs.PgsReader
import app.player.ssa.SsaReader
import app.player.subrip.SubripReader
import app.player.subtitle.SubtitleReader
import app.player.subtitle.SubtitleReaderFactory
import app.player.ttml.TtmlReader
import app.player.tx3g.Tx3gReader
import app.player.vtt.VttReader
import app.shapes.OutlineSource
import app.shapes.RectangleOutline
import app.shapes.ShapeOutline
import app.suppliers.VideoFormatAction
import app.tables.SharedFloatArrays
import app.ui.units.Clock
import app.ui.units.DisplayDensity
import app.ui.login.LayoutUtils
import java.io.File
import java.io.Serializable
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Provider
import okio.Buffer
import okio.ByteString

class MediaFactory(val variant: Int) : SessionFactory, ErrorHandler,
    SubtitleReaderFactory, MessageReadAction, CodecSupport,
    VideoFormatAction, OutlineSource, SendMediaAction, ChatLoadAction {

    constructor(context: Context) : this(11) {
        val wifiManager = context.applicationContext.getSystemService("wifi") as WifiManager?
    }

    companion object {
        /**
         * Returns Typeface.DEFAULT only when style code i matches 0, the weight is DEFAULT and the
         * name is null or empty. Otherwise it builds from the named family, or from DEFAULT when
         * the name is null, with k.weight, and sets italic when i matches 1.
         */
        @JvmStatic
        fun createTypeface(s: String?, k: FontWeightValue, i: Int): Typeface {
            if (TextDecorationValue.isSame(i, 0) && k == FontWeightValue.DEFAULT && (s == null || s.length == 0)) {
                return Typeface.DEFAULT
            }
            return Typeface.create(
                if (s == null) Typeface.DEFAULT else Typeface.create(s, Typeface.NORMAL),
                k.weight,
                TextDecorationValue.isSame(i, 1)
            )
        }

        // Lazily creates the shared 91-element array.
        @JvmStatic
        fun cachedFloatArray(): FloatArray {
            // The array lives in SharedFloatArrays.cache, so every caller after the first gets the
            // same instance and sees earlier writes to it.
            var floats = SharedFloatArrays.cache
            if (floats == null) {
                floats = FloatArray(91)
                SharedFloatArrays.cache = floats
            }
            return floats
        }

        /**
         * Converts the file through its string form and passes false as the flag; sourceFromPath
         * does the same for a java.nio Path.
         */
        @JvmStatic
        fun sourceFromFile(file: File): okio.Path {
            val separator = okio.Path.DIRECTORY_SEPARATOR
            return sourceFromString(file.toString(), false)
        }

        // Divides by 1,000,000 and clamps the result to 0..600000.
        @JvmStatic
        fun clampMillis(l: Long): Int {
            // Integer division truncates first. For example, 2,500,000,000 becomes 2500, and
            // anything at or above 600,000,000,000 ends up at 600000.
            return LayoutUtils.clampBounds(l / 1000000L, 0L, 600000L).toInt()
        }

        @JvmStatic
        fun sourceFromPath(path: Path): okio.Path {
            val separator = okio.Path.DIRECTORY_SEPARATOR
            return sourceFromString(path.toString(), false)
        }

        /**
         * Writes the string as UTF-8 into a new okio Buffer, and PathParser.parse then reads the
         * path from it with flag z.
         */
        @JvmStatic
        fun sourceFromString(s: String, z: Boolean): okio.Path {
            val byteString: ByteString = PathParser.separator
            var buffer = Buffer()
            buffer.writeUtf8(s)
            return PathParser.parse(buffer, z)
        }
    }

    override fun throwError(error: HandlerException): Any? {
        throw error
    }

    /**
     * Reports support only for the exact pair of codec name secure-playback and MIME type
     * video/avc; caps is not consulted.
     */
    override fun isSecurePlaybackSupported(codecName: String, mime: String, caps: MediaCodecInfo.CodecCapabilities): Boolean {
        return "secure-playback" == codecName && "video/avc" == mime
    }

    override fun createFamilyTypeface(ref: FontFamilyRef, weight: FontWeightValue, style: Int): Typeface {
        return createTypeface(ref.familyName, weight, style)
    }

    override fun supportsTunneling(mime: String, caps: MediaCodecInfo.CodecCapabilities): Boolean = false

    /**
     * Both font overloads go through createTypeface. This one passes a null name, so with weight
     * DEFAULT and style 0 it yields Typeface.DEFAULT.
     */
    override fun createDefaultTypeface(weight: FontWeightValue, style: Int): Typeface {
        return createTypeface(null, weight, style)
    }

    /**
     * The SSA, tx3g and DVB readers take the format's initData, and the others are built from
     * constants or no arguments. isTextMimeType accepts exactly these eight types, so a true
     * result there means this call will not throw.
     */
    override fun createSubtitleDecoder(u: TrackFormat): SubtitleReader {
        val m = u.mimeType
        when (m) {
            "text/x-ssa" -> return SsaReader(u.initData)
            "text/vtt" -> return VttReader(1)
            "application/x-mp4-vtt" -> return Mp4VttReader(0)
            "application/x-subrip" -> return SubripReader()
            "application/x-quicktime-tx3g" -> return Tx3gReader(u.initData)
            "application/pgs" -> return PgsReader(5)
            "application/dvbsubs" -> return DvbReader(u.initData)
            "application/ttml+xml" -> return TtmlReader()
            else -> throw IllegalArgumentException("Unsupported MIME type: $m")
        }
    }

    override fun handleUnsupported(p: ErrorInfo) {
        throw UnsupportedOperationException()
    }

    override fun getCodecCount(): Int {
        return MediaCodecList.getCodecCount()
    }

    /**
     * This list must match the MIME types in createSubtitleDecoder and getCueType; adding a format
     * means changing all three.
     */
    override fun isTextMimeType(u: TrackFormat): Boolean {
        val m = u.mimeType
        return m == "text/x-ssa" || m == "text/vtt" || m == "application/x-mp4-vtt" || m == "application/x-subrip" ||
               m == "application/x-quicktime-tx3g" || m == "application/pgs" || m == "application/dvbsubs" ||
               m == "application/ttml+xml"
    }

    /**
     * Returns CrashDefaults.instance on every call.
     */
    override fun get(): Any? {
        return CrashDefaults.instance
    }

    override fun isAvailable(): Boolean {
        return false
    }

    override fun acceptEvent(i: Int, serializable: Serializable?) {
    }

    /**
     * For example, text/vtt yields 1 and application/pgs yields 2. An unknown type throws instead
     * of falling back to a default.
     */
    override fun getCueType(u: TrackFormat): Int {
        val m = u.mimeType
        when (m) {
            "text/x-ssa", "text/vtt", "application/x-subrip", "application/ttml+xml" -> return 1
            "application/x-mp4-vtt", "application/x-quicktime-tx3g", "application/pgs", "application/dvbsubs" -> return 2
            else -> throw IllegalArgumentException("Unsupported MIME type: $m")
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun createKeyPairGenerator(alg: String, prov: Provider?): Any {
        return if (prov == null) {
            KeyPairGenerator.getInstance(alg)
        } else {
            KeyPairGenerator.getInstance(alg, prov)
        }
    }

    /**
     * The index should be below getCodecCount, since MediaCodecList rejects indices out of range.
     */
    override fun codecInfoAt(index: Int): MediaCodecInfo {
        return MediaCodecList.getCodecInfoAt(index)
    }

    override fun toString(): String {
        // Variant 15 names itself RectangleShape; every other variant uses the default Object
        // text.
        return when (variant) {
            15 -> "RectangleShape"
            else -> super.toString()
        }
    }

    /**
     * Builds a rectangle outline from Rects.create(0L, l); the clock and density arguments do not
     * affect the result.
     */
    override fun createTimedStream(l: Long, k: Clock, b: DisplayDensity): ShapeOutline {
        return RectangleOutline(Rects.create(0L, l))
    }

    /**
     * Like handleUnsupported and finish, this throws on every call, so no RetryAction is ever
     * returned.
     */
    override fun createUnsupportedSession(i1: Int, i2: Int): RetryAction {
        throw UnsupportedOperationException()
    }

    override fun finish() {
        throw UnsupportedOperationException()
    }
}
