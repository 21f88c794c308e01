package com.midedor.app.monitoring

import coil.EventListener
import coil.request.ImageRequest

/**
 * Coil EventListener factory that logs media load success / failure into
 * [DebugLog].
 *
 * The success path adds [DebugLogCounters.noteImage] + a byte estimate
 * based on `intrinsicWidth × intrinsicHeight × 4` — this is a rough
 * *proxy* (Coil's `SuccessResult` doesn't expose bytes on the drawable).
 */
class DebugLogCoilListenerFactory : EventListener.Factory {
    /**
     * Every request shares one stateless listener object, so nothing is allocated per request.
     */
    override fun create(request: ImageRequest): EventListener = DebugLogCoilListenerImpl
}
