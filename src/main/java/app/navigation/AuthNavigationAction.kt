/*
 * Logs the user out explicitly and then leaves the signed-in screens. Kind 0 first launches a
 * profile reload for the current user, if there is one, and then goes to login. Other kinds go
 * straight to welcome.
 */
package app.navigation

import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import app.cache.queries.ModuleLambda
import app.chat.AuthViewModel
import app.notification.NavigationCallbacks
import kotlinx.coroutines.launch

/**
 * Explicit logout: kind 0 continues to the login screen, any other kind to the welcome screen.
 */
class AuthNavigationAction(private val authViewModel: AuthViewModel,
    private val context: Context?, private val navController: NavController, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> { val p = authViewModel
                val r = navController
                // The user id is read before logout runs, while the state may still hold the user.
                val id = p.getState().user?.id
                if (id != null) {
                    // The reload is launched asynchronously in viewModelScope, so logout and
                    // navigation do not wait for it.
                    p.viewModelScope.launch {
                        p.invokeLoadProfileAndRefresh(id)
                    }
                }
                // A null context throws here, before logout or navigation happen.
                val q = context!!
                p.logout(q, "explicit")
                r.navigate("login", ModuleLambda(19))
                Unit
            }
            else -> { val p = authViewModel
                val q = context!!
                val r = navController
                p.logout(q, "explicit"); r.navigate("welcome", NavigationCallbacks(18))
                Unit
            }
        }
    }
}
