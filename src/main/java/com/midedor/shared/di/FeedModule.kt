/*
 * Registers the feed use cases with Koin so they can be injected; each constructor's single
 * argument comes from get(), which Koin resolves by type at request time and fails on if no
 * matching binding is loaded.
 */
package com.midedor.shared.di

import com.midedor.shared.domain.usecase.feed.AddCommentUseCase
import com.midedor.shared.domain.usecase.feed.GetCommentsUseCase
import com.midedor.shared.domain.usecase.feed.GetFeedUseCase
import com.midedor.shared.domain.usecase.feed.GetPinnedContentUseCase
import com.midedor.shared.domain.usecase.feed.GetPostUseCase
import com.midedor.shared.domain.usecase.feed.LikePostUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

fun feedModule(): Module = module {
    // factory creates a new instance on every injection, so callers never share a use case object.
    factory { GetFeedUseCase(get()) }
    factory { GetPostUseCase(get()) }
    factory { LikePostUseCase(get()) }
    factory { GetCommentsUseCase(get()) }
    factory { AddCommentUseCase(get()) }
    factory { GetPinnedContentUseCase(get()) }
}
