package com.midedor.app.feature.auth.ui

import androidx.compose.runtime.DisposableEffectResult

// Stops verification polling when the effect leaves the composition.
class PendingVerificationOnDispose(
    private val onStopPolling: () -> Unit
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = onStopPolling()
}
