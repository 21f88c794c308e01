/*
 * Turns an image Uri into JPEG bytes whose longer side is at most 512 pixels, corrected for EXIF
 * orientation. It opens the content stream three times, to read bounds, to decode a subsampled
 * bitmap and to read EXIF. It then scales the bitmap, applies the orientation and compresses it at
 * quality 85. It returns null when a stream can't be opened, the bounds are unreadable or decoding
 * fails.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

class ImageCompressTask(
    private val context: Context,
    private val uri: Uri
) {
    suspend fun run(): ByteArray? {
        // This pass reads only the dimensions into boundsOpts, without allocating pixels.
        val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsStream = context.contentResolver.openInputStream(uri) ?: return null
        boundsStream.use { stream ->
            BitmapFactory.decodeStream(stream, null, boundsOpts)
        }

        if (boundsOpts.outWidth <= 0 || boundsOpts.outHeight <= 0) return null

        val maxDim = 512
        var sampleSize = 1
        val halfW = boundsOpts.outWidth / 2
        val halfH = boundsOpts.outHeight / 2
        // The loop doubles the sample size while both halves still reach 512. For 4000x3000 the
        // halves are 2000 and 1500: size 2 gives 1000 and 750, size 4 gives 500, so the loop stops
        // at 4 and the decode is about 1000x750. Images under 1024 on either side keep size 1.
        while (halfW / sampleSize >= maxDim && halfH / sampleSize >= maxDim) sampleSize *= 2

        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOpts)
        } ?: return null

        // Any EXIF read failure falls back to normal orientation, so the image is left
        // untransformed.
        val orientation = context.contentResolver.openInputStream(uri)?.use { stream ->
            runCatching {
                ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL

        val maxSide = maxOf(bitmap.width, bitmap.height)
        var scaled = if (maxSide > maxDim) {
            // Continuing the example, factor 512/1000 turns 1000x750 into 512x384. Both sides are
            // kept at least 1 pixel.
            val factor = maxDim.toFloat() / maxSide
            val w = (bitmap.width * factor).toInt().coerceAtLeast(1)
            val h = (bitmap.height * factor).toInt().coerceAtLeast(1)
            // The original is recycled only when a new bitmap was actually created.
            Bitmap.createScaledBitmap(bitmap, w, h, true).also { if (it !== bitmap) bitmap.recycle() }
        } else bitmap

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // This range spans the seven non-normal EXIF orientations, so normal and undefined values
        // skip the copy.
        if (orientation in ExifInterface.ORIENTATION_FLIP_HORIZONTAL..ExifInterface.ORIENTATION_ROTATE_270) {
            val rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
            if (rotated !== scaled) scaled.recycle()
            scaled = rotated
        }

        val output = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)
        // Whichever bitmap ended up in scaled is recycled; its bytes are already in output.
        if (scaled !== bitmap) scaled.recycle() else bitmap.recycle()
        return output.toByteArray()
    }
}
