package app.log

import coil.EventListener
import coil.request.ImageRequest

/**
 * Coil listener factory — always returns [ImageEventListener].
 */
public class ImageEventListenerFactory : EventListener.Factory {
    /**
     * One shared listener serves every request, so its counters span all loads.
     */
    override fun create(request: ImageRequest): EventListener = ImageEventListener
}
