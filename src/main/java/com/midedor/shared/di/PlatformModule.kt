package com.midedor.shared.di

import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.data.storage.TokenStorageFactory
import org.koin.core.module.Module
import org.koin.dsl.module

// Factories built from the Android Context, declared as single bindings.
fun platformModule(): Module = module {
    // Single: one instance per Koin context, shared by every consumer that resolves it.
    single { DatabaseDriverFactory(get()) }
    single { TokenStorageFactory(get()) }
}
