/*
 * Re-invokes ProfileScreen with every argument captured when the group was recorded, so Compose
 * can restart that group on recomposition. The Int argument is ignored. The first changed mask
 * gets its low bit set before updateChangedFlags, which forces the call to recompose, while the
 * second mask only passes through updateChangedFlags. The argument order must match
 * ProfileScreen's parameter list.
 */
package app.offlinecache.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.profile.ProfileAction
import app.settings.SettingsController
import app.chat.AppLockViewModel
import app.chat.AuthViewModel
import app.chat.ProfileViewModel

// Recomposes the profile screen with the captured arguments.
class ProfileScreenContent(
    val caseIndex: Int,
    val profileViewModel: ProfileViewModel,
    val authViewModel: AuthViewModel,
    val appLockViewModel: AppLockViewModel,
    val settings: SettingsController,
    val onResult: (Any?) -> Unit,
    val onLogoutClick: ProfileAction,
    val onBackClick: () -> Unit,
    val onEditProfileClick: () -> Unit,
    val onSettingsClick: () -> Unit,
    val onPrivacyClick: () -> Unit,
    val onAboutClick: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Unit {
    /**
     * force is not read; the recomposition is forced through the low bit of changed instead.
     */
    override fun invoke(composer: Composer, force: Int) {
        ProfileScreen(
            profileViewModel,
            authViewModel,
            appLockViewModel,
            settings,
            onResult,
            onLogoutClick,
            onBackClick,
            onEditProfileClick,
            onSettingsClick,
            onPrivacyClick,
            onAboutClick,
            composer,
            updateChangedFlags(changed or 1),
            updateChangedFlags(changed1),
        )
    }
}
