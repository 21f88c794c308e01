/*
 * Configuration blocks for a Ktor HTTP client and its JSON setup, with kind choosing the block
 * that invoke runs. Each branch casts its argument to the config type it expects, changes it in
 * place and returns Unit. Kind 0 instead returns a dispatcher or null, and kind 4 returns a
 * Boolean. Kind 7 builds a fresh kind-4 instance as its header filter, so those two work together
 * when logging.
 */
package app.setup

import app.api.ErrorResponseHandler
import app.api.ResponseLogger
import io.ktor.client.plugins.HttpCallValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.http.HttpHeaders
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.JsonBuilder
import util.TimeoutDefaults

/**
 * kind is read on every call and never changes; passing a config object of a different type than
 * the chosen branch expects throws ClassCastException.
 */
class ClientConfigBlock(val kind: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // A null argument gives null, and so does any element that is not a
            // CoroutineDispatcher; a non-null value that is not a context element throws.
            0 -> return (p1 as CoroutineContext.Element?) as? CoroutineDispatcher
            1 -> {
            val p1 = p1 as JsonBuilder
            // Unknown keys are skipped, quoting rules are relaxed, properties equal to their
            // defaults are still written, output is compact, and nulls or unknown enum values for
            // non-nullable fields fall back to the property default.
            p1.ignoreUnknownKeys = true
            p1.isLenient = true
            p1.encodeDefaults = true
            p1.prettyPrint = false
            p1.coerceInputValues = true
            return Unit
        }
            2 -> {
            val p1 = p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration
            // Long-call profile: the request and socket limits of 600_000 ms are ten minutes each,
            // while a connection must still be made within 15 seconds.
            p1.requestTimeoutMillis = 600_000L
            p1.connectTimeoutMillis = 15_000L
            p1.socketTimeoutMillis = 600_000L
            return Unit
        }
            3 -> {
            val p1 = p1 as ResponseObserver.Config
            // Every received response is also passed to ResponseLogger(2, null).
            p1.onResponse(ResponseLogger(2, null))
            return Unit
        }
            4 -> {
            // Matching uses exact, case-sensitive string equality, so only a name spelled as
            // HttpHeaders.Authorization returns true; any other name returns false and is logged
            // unchanged.
            val p1 = p1 as String
            // L'header Authorization viene oscurato nei log.
            return p1 == HttpHeaders.Authorization
        }
            5 -> {
            val p1 = p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration
            // Short-call profile: a whole request must finish within 15 seconds, although up to 30
            // seconds of socket inactivity is allowed, so the request limit ends a slow call
            // first.
            p1.requestTimeoutMillis = 15_000L
            p1.connectTimeoutMillis = 15_000L
            p1.socketTimeoutMillis = 30_000L
            return Unit
        }
            6 -> {
            val p1 = p1 as HttpCallValidator.Config
            // ErrorResponseHandler(2, null) checks every response, and anything it throws reaches
            // the code that made the call.
            p1.validateResponse(ErrorResponseHandler(2, null))
            return Unit
        }
            7 -> {
            val p1 = p1 as Logging.Config
            p1.logger = Logger.DEFAULT
            p1.level = LogLevel.INFO
            // A new kind-4 instance becomes the predicate, so the Authorization value is masked in
            // logs; the cast is unchecked because this class is typed as a Function1 over Any?.
            @Suppress("UNCHECKED_CAST")
            p1.sanitizeHeader(predicate = ClientConfigBlock(4) as (String) -> Boolean)
            return Unit
        }
            8 -> {
            // Kinds 8 through 28 and the else branch all make this same call with the same
            // arguments, so any kind outside 0 to 7, negative ones included, configures the
            // timeout identically.
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            9 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            10 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            11 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            12 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            13 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            14 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            15 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            16 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            17 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            18 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            19 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            20 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            21 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            22 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            23 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            24 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            25 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            26 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            27 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            28 -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
            else -> {
            TimeoutDefaults.configure(p1 as HttpTimeout.HttpTimeoutCapabilityConfiguration, "\$this\$timeout", 25_000L)
            return Unit
        }
        }
    }
}
