/*
 * Wraps a file path for streaming uploads. The name and size are read from disk on each access,
 * with size -1 when the file is missing, and each openChannel call opens a new stream.
 */
package com.midedor.shared.data.api

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.io.File
import java.io.FileInputStream

class MediaSource(path: String) {
    private val file = File(path)

    val name: String get() = file.name

    fun openChannel(): ByteReadChannel = FileInputStream(file).toByteReadChannel()

    val sizeBytes: Long get() = if (file.exists()) file.length() else -1L
}
