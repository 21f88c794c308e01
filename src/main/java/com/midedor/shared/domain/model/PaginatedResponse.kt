package com.midedor.shared.domain.model

/**
 * Пагинированный ответ.
 */
data class PaginatedResponse<T>(
    val items: List<T>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val fromStaleCache: Boolean = false,
)
