/*
 * Process-wide mutable slot for an optional OkHttp EventListener factory, null when unset.
 */
package com.midedor.shared.data.websocket

import okhttp3.EventListener

object WsPerfListenerHolder {
    @Volatile var factory: EventListener.Factory? = null
}
