/*
 * Registers the two profile use cases as Koin factories, each created anew per injection with one
 * dependency resolved by type.
 */
package com.midedor.shared.di

import com.midedor.shared.domain.usecase.profile.GetProfileUseCase
import com.midedor.shared.domain.usecase.profile.UpdateProfileUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

fun profileModule(): Module = module {
    factory { GetProfileUseCase(get()) }
    factory { UpdateProfileUseCase(get()) }
}
