/*
 * Serializable request body carrying a single url string.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable
data class ResignRequest(val url: String)
