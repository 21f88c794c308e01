/*
 * Holds the arguments of one UserScreen call so that composition can run it again. When it is
 * invoked with a Composer, it passes the captured userId, view model and back callback to
 * UiHelpers.UserScreen.
 */
package admin.users

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.chat.AdminUsersViewModel
import app.ui.common.UiHelpers

/**
 * Restart lambda of the user screen: re-invokes it with the captured arguments.
 */
class ScreenContentLambda(
    val userId: String,
    val adminViewModel: AdminUsersViewModel,
    val onBackClick: () -> Unit,
    val changedFlags: Int,
    val caseIndex: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ) {
        // Every caseIndex value, including values other than 0 and 1, leads to the same UserScreen
        // call. Each call uses the captured changedFlags with its lowest bit set, passed through
        // updateChangedFlags.
        when (caseIndex) {
            0 -> {
                UiHelpers.UserScreen(
                    userId,
                    adminViewModel,
                    onBackClick,
                    composer,
                    updateChangedFlags(changedFlags or 1)
                )
            }
            1 -> {
                UiHelpers.UserScreen(
                    userId,
                    adminViewModel,
                    onBackClick,
                    composer,
                    updateChangedFlags(changedFlags or 1)
                )
            }
            else -> {
                UiHelpers.UserScreen(
                    userId,
                    adminViewModel,
                    onBackClick,
                    composer,
                    updateChangedFlags(changedFlags or 1)
                )
            }
        }
    }
}
