package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Body for sending a read receipt: id of the last message the user has read. */
@Serializable
data class ReadReceiptRequest(val lastReadMessageId: String)
