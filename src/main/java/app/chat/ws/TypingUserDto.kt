/*
 * Serializable id-and-name pair whose wire name comes from @SerialName, not its package.
 */
package app.chat.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.ws.TypingUserDto")
data class TypingUserDto(val id: String, val name: String)
