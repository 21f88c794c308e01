/*
 * Serializable debug log record holding a timestamp, category and message, which toString prints
 * in full.
 */
package app.log

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DebugLogEntry(
    @SerialName("ts") val ts: Long,
    val category: LogCategory,
    val message: String,
) {
    override fun toString(): String = "Entry(ts=$ts, category=$category, message=$message)"
}
