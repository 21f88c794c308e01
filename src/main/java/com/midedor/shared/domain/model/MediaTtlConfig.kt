/*
 * Holds server retention days per media type, serializable with defaults, and derives a shorter
 * active window from them.
 */
package com.midedor.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaTtlConfig(
    val videoCircleTtlDays: Int = 10,
    val imageTtlDays: Int = 10,
    val fileTtlDays: Int = 10,
    val voiceMessageTtlDays: Int = 90,
) {
    /**
     * Unmatched blob types use fileTtlDays; for example, voice yields 90 - 2 = 88 and a TTL of 2
     * yields 1.
     */
    fun effectiveTtlDays(blobType: String): Int {
        val serverTtl = when (blobType) {
            "image" -> imageTtlDays
            "video" -> videoCircleTtlDays
            "voice" -> voiceMessageTtlDays
            else -> fileTtlDays
        }
        // Активное окно = серверный TTL минус MARGIN_DAYS, но не меньше одного дня.
        return maxOf(1, serverTtl - MARGIN_DAYS)
    }

    companion object {
        const val MARGIN_DAYS = 2
    }
}
