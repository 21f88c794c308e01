/*
 * Serializable body holding a single text field for adding a comment.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable data class AddCommentRequest(val text: String)
