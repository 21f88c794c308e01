/*
 * Logs an observer failure picked by variant: 0 for the chat list and any other value except 1 for
 * the feed, both only while DebugInfo is enabled. Variant 1 always logs an Android warning.
 */
package app.chat

import android.util.Log
import app.log.DebugLog
import app.log.LogCategory

private fun ObserverErrorLogger(variant: Int, cause: Throwable) {
        when (variant) {
            0 -> if (DebugInfo.isEnabled) DebugLog.log(LogCategory.NETWORK, "ChatListVM cache observer error: ${cause::class.simpleName}: ${cause.message}")
            1 -> Log.w("ChatRoomViewModel", "deliveryStatus stream failed: ${cause.message}")
            else -> if (DebugInfo.isEnabled) DebugLog.log(LogCategory.NETWORK, "FeedVM cache observer error: ${cause::class.simpleName}: ${cause.message}")
        }
    }
