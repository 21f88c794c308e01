/*
 * Lists the device's most recently modified images and videos as content URIs for the gallery
 * picker. The composable wrapper caches the MediaStore query per Context with remember. The query
 * runs synchronously during the first composition and again only when the context changes.
 */
package com.midedor.app.ui.chat.components.composer

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * This caps the list that is returned.
 */
private const val GALLERY_MAX_ITEMS: Int = 80

@Composable
internal fun loadRecentMedia(context: Context): List<GalleryMediaItem> {
    return remember(context) { queryRecentMedia(context) }
}

private fun queryRecentMedia(context: Context): List<GalleryMediaItem> {
    val items = mutableListOf<GalleryMediaItem>()
    try {
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
        // The two placeholders are bound to the image and video media types, which keeps other
        // files in the Files collection out of the result.
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val selectionArgs = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        // Sorting newest first means the 80 rows kept are the most recently modified.
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

        context.contentResolver.query(
            collection, projection, selection, selectionArgs, sortOrder,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            var count = 0
            while (cursor.moveToNext() && count < GALLERY_MAX_ITEMS) {
                val id = cursor.getLong(idCol)
                val isVideo = cursor.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // The Files-table ID is appended to the typed image or video collection that
                // matches the row's media type.
                val rootUri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                              else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val uri = ContentUris.withAppendedId(rootUri, id)
                items.add(GalleryMediaItem(uri = uri, isVideo = isVideo))
                count++
            }
        }
    } catch (_: Exception) { /* разрешения / нет медиатеки — пустой список */ }
    // An exception, such as a missing permission, stops the query and returns what was collected
    // so far, possibly an empty list.
    return items
}
