/*
 * Holds the chat list screen's state as one immutable value. Its defaults give an empty list with
 * no error, role USER, both DM flags false and cache state LoadingFromCache.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.cache.CacheReadState
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.UserRole

/**
 * As a data class, its state is changed by copy, which keeps every field not named.
 */
data class ChatListUiState(
    val channels          : List<Channel>   = emptyList(),
    val isLoading         : Boolean         = false,
    val isRefreshing      : Boolean         = false,
    val error             : String?         = null,
    val isCreatingDm      : Boolean         = false,
    val isCheckingStatus  : Boolean         = false,
    val currentUserRole   : UserRole        = UserRole.USER,
    val canDmAdmin        : Boolean         = false,
    val canDmAnna         : Boolean         = false,
    val cacheState        : CacheReadState  = CacheReadState.LoadingFromCache,
)
