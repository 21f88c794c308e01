/*
 * Holds one mention candidate; only the avatar URL may be absent.
 */
package com.midedor.app.viewmodel

data class MentionSuggestion(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
)
