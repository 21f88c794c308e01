package com.midedor.app.jobs

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.midedor.app.notification.Heartbeat
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.jobs.ForegroundStateHolder
import com.midedor.shared.jobs.metrics.ClientJobMetricsCollector
import com.midedor.shared.jobs.metrics.PerfMetricsCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Lifecycle hooks per il sistema di job client-side.
 *
 * Riceve notifiche foreground/background da [ProcessLifecycleOwner]
 * e delega a [JobManager], [ClientJobMetricsCollector], [PerfMetricsCollector]
 * e [Heartbeat] per avviare/fermare runner e flush loop.
 *
 * Strategia: app attiva → full poll/flush. App in background → stop.
 */
class JobAppLifecycle(
    private val jobManager: JobManager,
    private val metricsCollector: ClientJobMetricsCollector,
    private val authRepository: AuthRepository,
    private val perfCollector: PerfMetricsCollector? = null,
) : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "JobAppLifecycle"
    }

    // SupervisorJob: un failure in una coroutine figlia non cancella le altre
    private val foregroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registra in ProcessLifecycleOwner.
     */
    fun register() {
        // ProcessLifecycleOwner reports onStart/onStop for the whole app, not per activity;
        // addObserver must run on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Log.d(TAG, "registered with ProcessLifecycleOwner")
    }

    override fun onStart(owner: LifecycleOwner) {
        // Flag foreground impostato prima di avviare i job.
        ForegroundStateHolder.isForeground = true
        // Runs synchronously in this callback, so pruning finishes before the runner starts
        // polling.
        jobManager.pruneCompleted()   // prima del runner.start()
        jobManager.start()
        // All loops share foregroundScope, which is never cancelled here; each loop is ended only
        // by its own stop call in onStop.
        metricsCollector.startFlushLoop(foregroundScope)
        perfCollector?.startFlushLoop(foregroundScope)
        // Heartbeat legato al lifecycle: start su onStart, stop su onStop.
        Heartbeat.startPeriodicLoop(foregroundScope, authRepository)
        Log.d(TAG, "app foregrounded — JobManager + MetricsCollector + PerfCollector + Heartbeat started")
    }

    /**
     * The flag is cleared before the loops stop, so work still running sees the background state.
     */
    override fun onStop(owner: LifecycleOwner) {
        ForegroundStateHolder.isForeground = false
        jobManager.stop()
        metricsCollector.stop()
        perfCollector?.stop()
        // Heartbeat: stop loop quando l'app va in background.
        Heartbeat.stopPeriodicLoop()
        Log.d(TAG, "app backgrounded — JobManager + MetricsCollector + PerfCollector + Heartbeat stopped")
    }
}
