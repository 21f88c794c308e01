/*
 * Logs a failed delivery-status stream as a warning with its message.
 */
package com.midedor.app.viewmodel

import android.util.Log

private fun logDeliveryStatusFailure(e: Throwable) {
    Log.w("ChatRoomViewModel", "deliveryStatus stream failed: ${e.message}")
}
