/*
 * Lifecycle observer that logs foreground and background moves when ScreenHelpers.enabled is set.
 * On start it may also start a ForegroundProbe.
 */
package app.model

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.log.DebugLog
import app.log.LogCategory
import app.probe.ForegroundProbe
import app.probe.ProbeHolder
import app.property.ScreenHelpers
import kotlinx.coroutines.launch

class ForegroundLogObserver : DefaultLifecycleObserver {
    /**
     * The state is checked here, but the ForegroundProbe is created later on ProbeHolder.scope.
     * ProbeHolder.randomizer therefore changes after onStart returns, not during it.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (ScreenHelpers.enabled) DebugLog.log(LogCategory.LIFECYCLE, "app foreground")
        // Launches the probe only while its state is still -1.
        if (ProbeHolder.state == -1) ProbeHolder.scope.launch { ProbeHolder.randomizer = ForegroundProbe() }
    }

    override fun onStop(owner: LifecycleOwner) {
        if (ScreenHelpers.enabled) DebugLog.log(LogCategory.LIFECYCLE, "app background")
    }
}
