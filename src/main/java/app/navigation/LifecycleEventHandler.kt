/*
 * Observes a lifecycle owner for one of two jobs chosen by kind, with the four constructor values
 * cast to the types that job needs. Kind 0 logs foreground and background and locks the app on
 * resume when a PIN hash is stored. It also refreshes auth and starts an update check. Any other
 * kind keeps a callback registered under a key from ON_START until ON_STOP, hands it any result
 * stored for that key when it starts, and passes the key to registry.f on ON_DESTROY.
 */
package app.navigation

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.chat.AppLockViewModel
import app.chat.AuthViewModel
import app.log.EventLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import update.VersionCheckRepository

/**
 * Lifecycle observer selected by [kind]: 0 reacts to the app coming to the foreground or going to the
 * background, any other kind delivers activity results registered under a key.
 */
class LifecycleEventHandler(
    private val target: Any,
    private val arg1: Any,
    private val arg2: Any,
    private val arg3: Any,
    private val kind: Int,
) : LifecycleEventObserver {
    /**
     * If the values don't match the casts for the kind, a ClassCastException is thrown on the
     * first event, not at construction.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> { val appLockViewModel = target as AppLockViewModel
                val authViewModel = arg1 as AuthViewModel
                val scope = arg2 as CoroutineScope
                val minVersionCheck = arg3 as VersionCheckRepository
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        EventLog.logInfo("app.foreground", emptyMap())
                        // With a PIN set, the lock screen is shown on every return to the foreground.
                        if (appLockViewModel.appLockManager.prefs.getString("pin_hash", null) != null) {
                            appLockViewModel.setUiState(appLockViewModel.getUiState().copy(isLocked = true, error = null))
                        }
                        authViewModel.refresh()
                        // The update check runs asynchronously in the given scope after refresh
                        // returns and does not hold up the resume handling.
                        scope.launch { minVersionCheck.checkForUpdate() }
                    }
                    Lifecycle.Event.ON_STOP -> {
                        EventLog.logInfo("app.background", emptyMap())
                    }
                    else -> {}
                }
            }
            else -> { val registry = target as f.h_2
                val key = arg1 as String
                val callback = arg2 as f.b_2<Any?>
                val contract = arg3 as g.a_2<*, Any?>
                val registeredCallbacks = registry.e
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        // Each ON_START stores a fresh pairing of contract and callback under the
                        // key, replacing any entry left for it.
                        registeredCallbacks[key] = f.d_2(contract, callback)
                        val parsedResults = registry.f_3
                        // A result already stored in f_3 is removed before the callback runs, so
                        // it is delivered once.
                        if (parsedResults.containsKey(key)) {
                            val parsed = parsedResults[key]
                            parsedResults.remove(key)
                            callback.b(parsed)
                        }
                        val pendingResults: Bundle = registry.g
                        // A result found for the key in the g bundle is removed, and its p and o
                        // values go through contract.c. The output then goes to the callback.
                        val result = n.e_2.j(key, pendingResults) as f.a_2?
                        if (result != null) {
                            pendingResults.remove(key)
                            val resultCode = result.o
                            callback.b(contract.c(result.p, resultCode))
                        }
                    }
                    // Since the entry is removed here, the callback sits in e only while the owner
                    // is started.
                    Lifecycle.Event.ON_STOP -> registeredCallbacks.remove(key)
                    // On destroy the key is handed to registry.f. ON_STOP has already removed it
                    // from e.
                    Lifecycle.Event.ON_DESTROY -> registry.f(key)
                    else -> {}
                }
            }
        }
    }
}
