/*
 * Reads both stored tokens from the token storage preferences and returns them as Ktor bearer
 * tokens, or null when either one is missing.
 */
package app.api

import io.ktor.client.plugins.auth.providers.BearerTokens

class BearerTokenLoader(private val provider: ApiClient) {
    suspend fun load(): BearerTokens? {
        val access = provider.tokenStorage.getPrefs().getString("access_token", null)
        val refresh = provider.tokenStorage.getPrefs().getString("refresh_token", null)
        return if (access != null && refresh != null) {
            BearerTokens(accessToken = access, refreshToken = refresh)
        } else null
    }
}
