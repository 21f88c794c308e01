/*
 * Lists the six kinds of chat message: text, voice, video, image, file and system.
 */
package com.midedor.app.ui.chat

enum class MessageType {
    TEXT,
    VOICE,
    VIDEO,
    IMAGE,
    FILE,
    SYSTEM
}
