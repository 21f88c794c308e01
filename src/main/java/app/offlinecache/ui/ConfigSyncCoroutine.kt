/*
 * When repository.syncRequested is set, passes intent's application context and "explicit" to
 * context.logout, then invokes settings; otherwise does nothing.
 */
package app.offlinecache.ui

import app.chat.ProfileState
import app.chat.AuthViewModel
import app.gallery.NavActionHandler
import android.content.Context

suspend fun syncCofig(repository: ProfileState, context: AuthViewModel, intent: Context, settings: NavActionHandler,) {
    if (repository.syncRequested) {
        intent.applicationContext.let { context.logout(it, "explicit") }
        settings.invoke()
    }
}
