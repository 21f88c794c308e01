/*
 * Holds the application Koin module, whose definitions come from ModuleLambda(11).
 */
package app.di2

import app.cache.queries.ModuleLambda

import org.koin.dsl.module

object AppModules {
    val appModule = module(moduleDeclaration = ModuleLambda(11))
}
