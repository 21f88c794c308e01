package com.midedor.shared.chat.store

/** Кандидат для autocomplete-поповера упоминаний. */
data class MentionSuggestion(
    val id: String,
    val name: String,
    /** URL аватара (может отсутствовать). */
    val avatarUrl: String? = null,
)
