package com.midedor.app.feature.version

import com.midedor.shared.data.api.dto.MinSupportedVersionResponse

/**
 * Interface per il fetch della versione minima supportata, sostituibile in isolation.
 */
interface VersionFetcher {
    /**
     * Suspending, so callers must invoke it from a coroutine.
     */
    suspend fun fetch(): MinSupportedVersionResponse
}
