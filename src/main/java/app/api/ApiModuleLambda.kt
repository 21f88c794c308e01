package app.api

import io.ktor.http.URLBuilder
import org.koin.core.module.Module
import org.koin.dsl.module

/** URL block that adds the `target` query parameter. */
internal fun targetParameter(target: String): URLBuilder.(URLBuilder) -> Unit = {
    parameters.append("target", target)
}

internal fun apiModule(): Module = module {
    // Registered as single, so all injections share one ApiConfig.
    single { ApiConfig() }
}
