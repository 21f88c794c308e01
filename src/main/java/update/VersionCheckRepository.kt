/*
 * Fetches the server's version thresholds and Android video encoding settings and publishes them
 * as state flows. The update state starts as MarkSeenAction and changes only after a successful
 * fetch.
 */
package update

import app.api.ApiClient
import com.midedor.shared.data.api.dto.AndroidVideoEncodingConfig
import kotlinx.coroutines.flow.MutableStateFlow

class VersionCheckRepository(private val api: ApiClient) {

    private val updateState = MutableStateFlow<LoginAction>(MarkSeenAction)

    /**
     * Exposed as the MutableStateFlow itself, so holders of this value can also write to it.
     */
    val updateStateFlow = updateState

    private val videoConfigState = MutableStateFlow<AndroidVideoEncodingConfig?>(null)

    val videoConfigFlow = videoConfigState

    suspend fun fetchVersionInfo(currentVersion: String) {
        // Any exception or a null response returns early, leaving both flows as they were.
        val response = try {
            api.service.fetchMinSupportedVersion()
        } catch (_: Throwable) {
            null
        } ?: return

        val android = response.android
        // The thresholds are checked strictest first, so a version below both blockBelow and min
        // gives HardBlock; a version below only recommended gives RecommendedUpdate.
        updateState.value = when {
            isVersionLower(currentVersion, android.blockBelow) -> HardBlock(recommended = android.recommended)
            isVersionLower(currentVersion, android.min) -> MinimumUpdate(recommended = android.recommended)
            isVersionLower(currentVersion, android.recommended) -> RecommendedUpdate(recommended = android.recommended)
            else -> MarkSeenAction
        }

        // The video config is replaced only when the response includes one; otherwise the previous
        // value stays.
        response.videoEncoding?.android?.let { videoConfigState.value = it }
    }
}
