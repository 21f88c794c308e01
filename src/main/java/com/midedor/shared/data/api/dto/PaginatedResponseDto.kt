/*
 * Wraps one cursor-paginated page of items of a serializable type; omitted nextCursor or hasMore
 * decode as null and false.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedResponseDto<T>(
    val data: List<T>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
