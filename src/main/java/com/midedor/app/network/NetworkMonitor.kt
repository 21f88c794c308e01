/*
 * Tracks whether the device has internet access and reports the current network transport.
 * NetworkMonitor seeds a StateFlow from the active network's capabilities when it is built. A
 * default-network callback then keeps the flow updated. networkType answers on demand and uses no
 * callback.
 */
package com.midedor.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide connectivity state from the system's default-network callback.
 */
class NetworkMonitor(context: Context) {
    val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * This must be declared after connectivityManager, because its initial value calls
     * currentlyOnline, which reads that field during construction.
     */
    private val _isOnline = MutableStateFlow(currentlyOnline())

    val callback = object : ConnectivityManager.NetworkCallback() {
        // Availability sets the flag true without checking the internet capability that
        // currentlyOnline requires.
        override fun onAvailable(network: Network) { _isOnline.value = true }
        // On loss the flag is recomputed rather than set false, because another network may
        // already be active.
        override fun onLost(network: Network) { _isOnline.value = currentlyOnline() }
    }

    init {
        // A failed registration is swallowed, which leaves the flag at its initial reading with no
        // further updates.
        runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }
    }

    fun isOnline(): StateFlow<Boolean> = _isOnline.asStateFlow()

    private fun currentlyOnline(): Boolean {
        val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}

/** Transport of the active network for perf metrics: "wifi", "cellular", "ethernet", "other" or "none". */
fun Context.networkType(): String {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
    // The order of checks settles ties: a network that reports both Wi-Fi and cellular transports
    // is returned as "wifi".
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
}

@JvmName("networkTypeOf")
fun networkType(context: Context): String = context.networkType()
