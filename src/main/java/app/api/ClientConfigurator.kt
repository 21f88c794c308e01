/*
 * A single function object whose behaviour is fixed by the constructor's kind. Most kinds set all
 * three Ktor HttpTimeout limits on the given configuration. Others set up a JSON builder or
 * logging, hex-format a byte, pass the argument through, read the first column of a SQL cursor, or
 * call a string callback. The argument is cast to the type that kind expects, so a mismatched
 * target throws ClassCastException. Only the formatting, pass-through and cursor branches return a
 * value; every other branch returns Unit.
 */
package app.api

import app.cash.sqldelight.db.SqlCursor
import app.config.AppConstants
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import kotlinx.serialization.json.JsonBuilder

/**
 * The kind never changes after construction, so an instance always runs the same branch; any kind
 * outside 0 to 28 falls to the else branch.
 */
class ClientConfigurator(private val kind: Int) : (Any?) -> Any? {
    override operator fun invoke(target: Any?): Any? {
        when (kind) {
            0 -> {
                // Kinds 0 to 4 and 8 to 20 each set the three timeouts to 25,000 ms, which is 25
                // seconds. The branches share no code, so changing one kind's limits leaves the
                // others as they are.
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                // The request timeout bounds the whole call, the connect timeout bounds opening
                // the connection, and the socket timeout bounds the idle gap between data packets.
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            1 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            2 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            3 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            4 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            5 -> { // Json builder config
                // Unknown keys in a response are skipped instead of failing, and loosely formatted
                // input such as unquoted strings is accepted. Properties equal to their defaults
                // are still written out, and invalid input, such as null for a non-nullable field
                // that has a default, is replaced by that default.
                val json = target as JsonBuilder
                json.ignoreUnknownKeys = true
                json.isLenient = true
                json.encodeDefaults = true
                json.coerceInputValues = true
                return Unit
            }
            6 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                // Kind 6 is the only branch with a shorter limit: 10,000 ms, or 10 seconds, per
                // timeout, so a stalled call fails sooner than under the other kinds.
                config.requestTimeoutMillis = 10_000L
                config.connectTimeoutMillis = 10_000L
                config.socketTimeoutMillis = 10_000L
                return Unit
            }
            7 -> { // Logging config
                val config = target as Logging.Config
                // Output goes to Ktor's default logger, and the INFO level logs basic request and
                // response lines without headers or bodies.
                config.logger = Logger.DEFAULT
                config.level = LogLevel.INFO
                return Unit
            }
            8 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            9 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            10 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            11 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            12 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                // Kinds 12 and 13 pass the value through a local, but the result is the same
                // 25-second limit on all three timeouts.
                val timeout = 25_000L
                config.requestTimeoutMillis = timeout
                config.connectTimeoutMillis = timeout
                config.socketTimeoutMillis = timeout
                return Unit
            }
            13 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                val timeout = 25_000L
                config.requestTimeoutMillis = timeout
                config.connectTimeoutMillis = timeout
                config.socketTimeoutMillis = timeout
                return Unit
            }
            14 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            15 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            16 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            17 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            18 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            19 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            20 -> {
                val config = target as HttpTimeout.HttpTimeoutCapabilityConfiguration
                config.requestTimeoutMillis = 25_000L
                config.connectTimeoutMillis = 25_000L
                config.socketTimeoutMillis = 25_000L
                return Unit
            }
            21 -> { // Hex format
                // Formats the byte as two lowercase hex digits and reads a negative byte as
                // unsigned: 10 gives "0a" and -1 gives "ff".
                return String.format("%02x", target as Byte)
            }
            22 -> {
                // Returns the argument unchanged, null included.
                return target
            }
            23 -> {
                val value = target as Int
                AppConstants.value
                return Unit
            }
            24 -> {
                val cursor = target as SqlCursor
                // Reads column 0 as a Long. The !! throws NullPointerException when that column is
                // SQL NULL.
                return cursor.getLong(0)!!
            }
            25 -> {
                // Kinds 25 to 28 call the callback once with "jobs" and ignore its return value.
                // The cast checks only that the target is a one-argument function, so a wrong
                // parameter type surfaces at the call.
                val emit = target as (String) -> Any?
                emit("jobs")
                return Unit
            }
            26 -> {
                val emit = target as (String) -> Any?
                emit("jobs")
                return Unit
            }
            27 -> {
                val emit = target as (String) -> Any?
                emit("jobs")
                return Unit
            }
            28 -> {
                val emit = target as (String) -> Any?
                emit("jobs")
                return Unit
            }
            else -> {
                // Any unlisted kind, including a negative one, behaves like kind 24 and needs a
                // SqlCursor; kind 29, for example, returns column 0 as a Long.
                val cursor = target as SqlCursor
                return cursor.getLong(0)!!
            }
        }
    }
}
