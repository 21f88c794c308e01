/*
 * Unregisters the monitor's network callback when the lifecycle owner is destroyed.
 */
package app.model

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.probe.NetworkMonitor

class NetworkCallbackUnregisterObserver(private val monitor: NetworkMonitor) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        // Exceptions are swallowed, for example if the callback is not registered, so teardown
        // continues.
        try {
            monitor.connectivityManager.unregisterNetworkCallback(monitor.callback)
        } catch (ignored: Exception) {
        }
    }
}
