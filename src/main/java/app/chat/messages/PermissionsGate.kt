/*
 * Checks a list of runtime permissions through ContextCompat. If none is missing, the action runs
 * right away. Otherwise the action is parked in shared state and the launcher is asked only for
 * the missing permissions.
 */
package app.chat.messages

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

// requests only the permissions not yet granted; runs the action at once when none is missing
class PermissionsGate(private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Any?>, private val context: Context, private val pendingPermissionAction: MutableState<(() -> Unit)?>) : (List<String>, () -> Unit) -> Unit {
    override fun invoke(permissions: List<String>, onGranted: () -> Unit) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // An empty permissions list counts as nothing missing, so the action runs at once.
        if (missing.isEmpty()) {
            onGranted()
        } else {
            // A second request made before the launcher returns overwrites the stored action, so
            // only the latest action remains pending.
            pendingPermissionAction.value = onGranted
            permissionLauncher.launch(missing.toTypedArray())
        }
    }
}
