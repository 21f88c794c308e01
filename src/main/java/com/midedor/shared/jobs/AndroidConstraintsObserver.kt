/*
 * Reports which job constraints hold at the moment snapshot is called. Each call checks the active
 * network, the foreground flag and the battery state afresh. Nothing is cached or observed between
 * calls.
 */
package com.midedor.shared.jobs

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import com.midedor.shared.jobs.runner.JobConstraintsObserver

/**
 * Android source of the currently met job constraints: a network with internet capability,
 * the foreground flag from [ForegroundStateHolder], and whether the device is charging.
 */
class AndroidConstraintsObserver(private val context: Context) : JobConstraintsObserver {
    /**
     * Returns only the constraints that are met, so an empty set means none of the three hold.
     */
    override fun snapshot(): Set<JobConstraint> {
        val met = mutableSetOf<JobConstraint>()
        if (hasNetwork()) met += JobConstraint.RequireNetwork
        if (ForegroundStateHolder.isForeground) met += JobConstraint.RequireForeground
        if (isCharging()) met += JobConstraint.RequireCharging
        return met
    }

    private fun hasNetwork(): Boolean {
        // A missing connectivity service counts as no network rather than raising an error.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network, or no capabilities for it, also counts as no network.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Only the INTERNET capability is checked; whether the network is validated is not.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun isCharging(): Boolean {
        // Registering a null receiver for the sticky battery intent reads its last value without
        // subscribing. A missing intent or extra gives -1, which counts as not charging.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A FULL status counts as charging as well.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }
}
