/*
 * Models picked attachments as three variants sharing one label property; images and videos get
 * fixed labels, while files show their own name.
 */
package com.midedor.app.viewmodel.chat

import android.net.Uri

/**
 * Represents an attachment that has been picked but not yet sent.
 */
sealed interface PendingAttachment {

    /**
     * Because the interface is sealed, a when over Image, Video and File needs no else branch.
     */
    val displayName: String

    data class Image(val uri: Uri) : PendingAttachment {
        override val displayName: String
            get() = "Фото"
    }

    data class Video(
        val uri: Uri,
        val videoFormat: String,
        val durationMs: Long? = null,
    ) : PendingAttachment {
        override val displayName: String
            get() = "Видео"
    }

    data class File(
        val uri: Uri,
        val fileName: String,
        val sizeBytes: Long,
        val mimeType: String,
    ) : PendingAttachment {
        override val displayName: String
            get() = fileName
    }
}
