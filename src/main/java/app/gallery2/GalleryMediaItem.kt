/*
 * One gallery entry: its content Uri and a video flag.
 */
package app.gallery2

import android.net.Uri

data class GalleryMediaItem(
    val uri: Uri,
    val isVideo: Boolean
)
