/*
 * Defines the delivery and read states of a message; fromString matches a name ignoring case, so
 * "read" yields READ and unknown text yields SENT.
 */
package com.midedor.shared.domain.model

/**
 * Статус доставки/прочтения сообщения.
 */
enum class MessageStatus {
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED;

    companion object {
        fun fromString(value: String): MessageStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: SENT
    }
}
