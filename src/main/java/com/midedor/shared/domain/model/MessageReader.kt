/*
 * One reader of a message; only userId is required, and name and avatar may be null.
 */
package com.midedor.shared.domain.model

data class MessageReader(
    val userId: String,
    val name: String? = null,
    val avatarUrl: String? = null,
)
