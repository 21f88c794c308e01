/*
 * Enumerates five status values a chat message can hold in the UI.
 */
package com.midedor.app.ui.chat

enum class MessageStatusUi {
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED,
}
