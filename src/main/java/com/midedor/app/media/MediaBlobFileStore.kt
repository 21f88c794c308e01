/*
 * Finds the media cache folder under the app's cache directory and deletes it with its contents,
 * doing nothing when the folder is missing.
 */
package com.midedor.app.media

import android.content.Context
import java.io.File

object MediaBlobFileStore {
    const val DIR_NAME = "nimbus-media"

    fun directory(context: Context): File =
        File(context.applicationContext.cacheDir, DIR_NAME)

    fun clearAll(context: Context) {
        clearDirectory(directory(context))
    }

    fun clearDirectory(dir: File) {
        if (dir.exists()) dir.deleteRecursively()
    }
}
