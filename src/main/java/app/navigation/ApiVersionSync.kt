package app.navigation

import kotlinx.coroutines.CoroutineScope
import update.VersionCheckRepository

/**
 * Fetches version info for the current app version.
 */
private class ApiVersionSync(
    private val apiClient: VersionCheckRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // The version is a literal, and ApiVersionRegistration sends the same value.
        apiClient.fetchVersionInfo("1.0.211")
    }
}
