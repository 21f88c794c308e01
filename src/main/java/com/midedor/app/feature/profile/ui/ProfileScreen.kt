/*
 * Builds the profile tab as one scrolling column of sections, followed by the dialogs those
 * sections open. Data comes from ProfileViewModel's uiState, with the signed-in user from
 * AuthViewModel as a fallback. The profile and sessions load once on first composition, and two
 * effects react to state flags: one closes the edit dialogs after a successful update, the other
 * signs out after account deletion. Dialog visibility lives in local remembered flags, set by row
 * clicks and cleared by dismiss callbacks. The theme, text scale, PIN and biometrics,
 * offline-cache and debug-log switches write straight through to their owners.
 */
package com.midedor.app.feature.profile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.offlinecache.ui.OfflineCacheCard
import app.ui.AppScreenLambda
import com.midedor.app.MidedorApp
import com.midedor.app.cache.OfflineCacheFlags
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.components.CalmInput
import com.midedor.app.ui.debug.DebugLogScreen
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.app.ui.theme.UIScalePreference
import com.midedor.app.ui.theme.UIScalePreferenceStore
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.designsystem.ShapeTokens
import com.midedor.designsystem.ThemePreference
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import org.koin.compose.koinInject

/**
 * The profile tab: header with avatar and name, consultation and admin entries, settings
 * (notifications, blocked users, PIN and biometrics, appearance), password, data export, sessions,
 * offline-cache switches, the About dialog, sign-out and account deletion.
 */
@Composable
fun ProfileScreen(
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel,
    appLockViewModel: AppLockViewModel? = null,
    themePreference: ThemePreference = ThemePreference.SYSTEM,
    onThemeChanged: (ThemePreference) -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onAdminPanelClick: () -> Unit = {},
    onPinSetupClick: () -> Unit = {},
    onConsultationRequestClick: () -> Unit = {},
    onNotificationSettingsClick: () -> Unit = {},
    onBlockedUsersClick: () -> Unit = {},
) {
    val colors = CalmSpeechTheme.colors
    val context = LocalContext.current
    val uiState = profileViewModel.uiState
    // The profile falls back to the signed-in user while the profile itself is loading.
    val user = uiState.profile ?: authViewModel.uiState.user
    // The admin panel entry, the debug-log switch and the log viewer all depend on this; a null
    // user counts as not admin.
    val isAdmin = user?.role == UserRole.ADMIN

    var showNameDialog by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showDebugLog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    // Each cache flag's value is read into remembered state once, when the screen first composes,
    // and that remembered state is what OfflineCacheCard receives below.
    val offlineCacheFlags = koinInject<OfflineCacheFlags>()
    val feedCacheFlag = remember { mutableStateOf(offlineCacheFlags.feed) }
    val profileCacheFlag = remember { mutableStateOf(offlineCacheFlags.profile) }
    // Starts from DebugLogSettings' current value; the switch below then updates this local copy,
    // the in-memory setting and the stored preference together.
    var debugLogEnabled by remember { mutableStateOf(DebugLogSettings.isEnabledFast()) }

    // Cancelling the picker yields a null uri, which is ignored; a chosen image goes to the view
    // model together with the context for upload.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) profileViewModel.uploadAvatar(context, uri)
    }

    // Keyed on Unit, so both loads run once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        profileViewModel.loadProfile()
        profileViewModel.loadSessions()
    }
    // A deleted account is signed out like an explicit logout.
    LaunchedEffect(uiState.accountDeleted) {
        // The effect restarts whenever the flag changes but acts only when the flag is true.
        // logout is called before onLogoutClick, the same order the logout dialog's confirm button
        // uses.
        if (uiState.accountDeleted) {
            showDeleteDialog = false
            authViewModel.logout(context)
            onLogoutClick()
        }
    }
    // A successful name or password change closes its dialog.
    LaunchedEffect(uiState.updateSuccess) {
        // Keyed on the flag, so the effect runs again only when its value changes; both dialogs
        // close because one flag serves both kinds of update.
        if (uiState.updateSuccess) {
            showNameDialog = false
            showPasswordDialog = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        // return@Column leaves only the column content; the dialog blocks after the column still
        // compose, which is why the name dialog checks user again.
        if (user == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                if (uiState.isLoading) {
                    CircularProgressIndicator(color = colors.primary)
                } else {
                    // With no user and nothing loading, the error message is shown, or an empty
                    // text when there is none.
                    Text(uiState.error ?: "", color = colors.textSecondary, fontSize = 14.sp)
                }
            }
            return@Column
        }

        ProfileHeader(
            user = user,
            onEditAvatarClick = {
                avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onEditNameClick = { showNameDialog = true },
        )

        uiState.error?.let { message ->
            Spacer(Modifier.height(8.dp))
            Text(message, color = colors.error, fontSize = 13.sp)
        }

        // Only pending accounts get this button; its label and enabled state follow the profile's
        // general isLoading flag.
        if (user.verificationStatus == VerificationStatus.PENDING) {
            Spacer(Modifier.height(12.dp))
            CalmButton(
                text = if (uiState.isLoading) "Проверяем..." else "Обновить статус",
                onClick = { profileViewModel.refreshVerificationStatus() },
                modifier = Modifier.fillMaxWidth(),
                style = CalmButtonStyle.SECONDARY,
                enabled = !uiState.isLoading,
            )
        }

        Spacer(Modifier.height(20.dp))
        ProfileAdminSection(
            showAdminPanel = isAdmin,
            onConsultationRequestClick = onConsultationRequestClick,
            onAdminPanelClick = onAdminPanelClick,
        )

        Spacer(Modifier.height(12.dp))
        ProfileSettingItem(
            icon = Icons.Filled.Notifications,
            iconTint = colors.primary.copy(alpha = 0.08f),
            iconColor = colors.primary,
            text = "Уведомления",
            onClick = onNotificationSettingsClick,
        )
        Spacer(Modifier.height(12.dp))
        ProfileSettingItem(
            icon = Icons.Filled.Block,
            iconTint = colors.primary.copy(alpha = 0.08f),
            iconColor = colors.primary,
            text = "Заблокированные",
            onClick = onBlockedUsersClick,
        )

        // The whole lock section is skipped when no AppLockViewModel is passed, which is the
        // default.
        if (appLockViewModel != null) {
            val lockState = appLockViewModel.uiState
            Spacer(Modifier.height(12.dp))
            ProfileToggleRow(
                icon = Icons.Filled.Lock,
                text = "PIN-код",
                checked = lockState.isPinSet,
                onCheckedChange = { enable ->
                    if (enable) {
                        // Turning the switch on records the change first and then opens PIN setup
                        // through the caller; turning it off only records the change.
                        appLockViewModel.togglePin(true)
                        onPinSetupClick()
                    } else {
                        appLockViewModel.togglePin(false)
                    }
                },
            )
            // Biometrics can be switched only once a PIN is set and the device reports it
            // available; otherwise the row is hidden, not disabled.
            if (lockState.isPinSet && lockState.isBiometricAvailable) {
                Spacer(Modifier.height(12.dp))
                ProfileToggleRow(
                    icon = Icons.Filled.Fingerprint,
                    text = "Биометрия",
                    checked = lockState.isBiometricEnabled,
                    onCheckedChange = { appLockViewModel.toggleBiometric(it) },
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "ОФОРМЛЕНИЕ",
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
        // The theme arrives as a parameter and changes leave through onThemeChanged, so the caller
        // owns the theme; the text scale below is handled here instead.
        ThemeSelector(themePreference, onThemeChanged)
        Spacer(Modifier.height(8.dp))
        FontScaleSelector()

        Spacer(Modifier.height(24.dp))
        // Clearing the shared error before opening stops an earlier failure from appearing inside
        // the password dialog, which shows uiState.error.
        ProfileSettingItem(
            icon = Icons.Filled.Key,
            iconTint = colors.primary.copy(alpha = 0.08f),
            iconColor = colors.primary,
            text = "Сменить пароль",
            onClick = {
                profileViewModel.clearError()
                showPasswordDialog = true
            },
        )
        Spacer(Modifier.height(12.dp))
        // Fires the export request at once, with no confirmation dialog.
        ProfileSettingItem(
            icon = Icons.Filled.Download,
            iconTint = colors.primary.copy(alpha = 0.08f),
            iconColor = colors.primary,
            text = "Запросить экспорт данных",
            onClick = { profileViewModel.requestDataExport() },
        )

        Spacer(Modifier.height(24.dp))
        SessionsSection(
            sessions = uiState.sessions,
            isLoading = uiState.isLoadingSessions,
            loadFailed = uiState.sessionsLoadFailed,
            deletingSessionId = uiState.deletingSessionId,
            onDeleteSession = { profileViewModel.deleteSession(it) },
            onDeleteOtherSessions = { profileViewModel.deleteAllOtherSessions() },
            onRetry = { profileViewModel.loadSessions() },
        )

        // Offline-cache switches: the flags FeedViewModel and ProfileViewModel read (kind 0 feed, 1 profile).
        for ((kind, flag) in listOf(0 to feedCacheFlag, 1 to profileCacheFlag)) {
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth().clip(ShapeTokens.Card).background(colors.surface)) {
                with(OfflineCacheCard(colors, flag, context, kind)) { Content() }
            }
        }

        if (isAdmin) {
            Spacer(Modifier.height(24.dp))
            // A toggle updates three things in order: the local state that redraws the switch, the
            // in-memory DebugLogSettings flag, and the stored preference under debug_log_enabled.
            // When prefs is null, the stored value is not written.
            ProfileToggleRow(
                icon = Icons.Filled.BugReport,
                text = "Диагностические логи (admin)",
                checked = debugLogEnabled,
                onCheckedChange = { enabled ->
                    debugLogEnabled = enabled
                    DebugLogSettings.enabled = enabled
                    DebugLogSettings.prefs?.edit()?.putBoolean("debug_log_enabled", enabled)?.apply()
                },
            )
            Spacer(Modifier.height(12.dp))
            ProfileSettingItem(
                icon = Icons.Filled.BugReport,
                iconTint = colors.primary.copy(alpha = 0.08f),
                iconColor = colors.primary,
                text = "Диагностические логи",
                onClick = { showDebugLog = true },
            )
        }

        Spacer(Modifier.height(24.dp))
        ProfileSettingItem(
            icon = Icons.Filled.Info,
            iconTint = colors.primary.copy(alpha = 0.08f),
            iconColor = colors.primary,
            text = "О приложении",
            onClick = { showAboutDialog = true },
        )

        Spacer(Modifier.height(12.dp))
        // Logout and deletion are drawn in the error colour without chevrons, and only open
        // confirmation dialogs; nothing happens until a dialog is confirmed.
        ProfileSettingItem(
            icon = Icons.AutoMirrored.Filled.Logout,
            iconTint = colors.error.copy(alpha = 0.08f),
            iconColor = colors.error,
            text = "Выйти",
            onClick = { showLogoutDialog = true },
            textColor = colors.error,
            showChevron = false,
        )
        Spacer(Modifier.height(12.dp))
        ProfileSettingItem(
            icon = Icons.Filled.DeleteForever,
            iconTint = colors.error.copy(alpha = 0.08f),
            iconColor = colors.error,
            text = "Удалить аккаунт",
            onClick = { showDeleteDialog = true },
            textColor = colors.error,
            showChevron = false,
        )
        Spacer(Modifier.height(32.dp))
    }

    // The name dialog needs a user for its initial name; with none loaded it stays closed even if
    // its flag is set.
    if (showNameDialog && user != null) {
        NameDialog(
            initialName = user.name,
            isSaving = uiState.isUpdating,
            onSave = { profileViewModel.updateProfile(name = it) },
            onDismiss = { showNameDialog = false },
        )
    }
    if (showPasswordDialog) {
        // The dialog shows uiState.error, so a failed password change is reported inside it while
        // it stays open.
        ChangePasswordDialog(
            isSaving = uiState.isUpdating,
            error = uiState.error,
            onSave = { current, new -> profileViewModel.changePassword(current, new) },
            onDismiss = { showPasswordDialog = false },
        )
    }
    if (showLogoutDialog) {
        // Confirming follows the same order as the deletion effect above: close the dialog, log
        // out, then call onLogoutClick.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("Выйти из аккаунта?") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    authViewModel.logout(context)
                    onLogoutClick()
                }) { Text("Выйти", color = colors.error) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Отмена", color = colors.textSecondary) }
            },
            containerColor = colors.surface,
        )
    }
    if (showDeleteDialog) {
        // Confirming calls deleteAccount; the sign-out that follows is driven by the
        // accountDeleted effect above, not by this callback.
        ProfileAccountDeleteDialog(
            isDeletingAccount = uiState.isDeletingAccount,
            onConfirmDelete = { profileViewModel.deleteAccount() },
            onDismiss = { showDeleteDialog = false },
        )
    }
    if (showAboutDialog) {
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            title = { Text("О приложении") },
            text = { AppScreenLambda("Версия: ${MidedorApp.APP_VERSION}", colors, 1)() },
            confirmButton = {
                TextButton(onClick = { showAboutDialog = false }) { Text("Закрыть", color = colors.primary) }
            },
            containerColor = colors.surface,
        )
    }
    if (showDebugLog) {
        // usePlatformDefaultWidth = false lets the log viewer fill the whole window instead of the
        // default dialog width.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { showDebugLog = false },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(colors.background)) {
                DebugLogScreen(onClose = { showDebugLog = false })
            }
        }
    }
}

/** A settings row with a switch instead of a chevron. */
@Composable
private fun ProfileToggleRow(
    icon: ImageVector,
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.primary.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.primary)
        }
        Spacer(Modifier.width(14.dp))
        Text(text, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp)
        // The switch holds no state: it shows checked as given, so the caller must update that
        // source for the switch to move.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.primary),
        )
    }
}

/** Segmented choice of light, dark or system theme. */
@Composable
private fun ThemeSelector(current: ThemePreference, onChange: (ThemePreference) -> Unit) {
    SegmentedRow(
        options = listOf(
            ThemePreference.LIGHT to "Светлая",
            ThemePreference.DARK to "Тёмная",
            ThemePreference.SYSTEM to "Системная",
        ),
        selected = current,
        fontSize = 14,
        onSelect = onChange,
    )
}

/** Segmented choice of the text scale; the choice is stored and applied at once. */
@Composable
private fun FontScaleSelector() {
    val context = LocalContext.current
    // The scale is a state held in a composition local, so assigning it recomposes its readers at
    // once; UIScalePreferenceStore.set saves the same choice with the context.
    val scale = LocalUIScalePreference.current
    SegmentedRow(
        options = UIScalePreference.entries.map { it to it.displayName },
        selected = scale.value,
        fontSize = 12,
        onSelect = { pref ->
            scale.value = pref
            UIScalePreferenceStore.set(context, pref)
        },
    )
}

/**
 * Generic segmented control: each option gets an equal share of the width through weight(1f), and
 * the option equal to selected by == is highlighted. For example, with the three theme options and
 * SYSTEM selected, the third segment gets the tinted background, the primary text colour and
 * SemiBold weight.
 */
@Composable
private fun <T> SegmentedRow(options: List<Pair<T, String>>, selected: T, fontSize: Int, onSelect: (T) -> Unit) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((value, label) in options) {
            val isSelected = value == selected
            // clickable sits after clip and background and before padding, so the ripple is
            // rounded and the vertical padding is part of the tap area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) colors.primary.copy(alpha = 0.12f) else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSelected) colors.primary else colors.textSecondary,
                    fontSize = fontSize.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Shows the account's sessions in one card. The spinner appears only while loading with nothing to
 * show, and the failure text with retry only when loading failed with nothing to show; otherwise
 * the held list is drawn, which may be empty.
 */
@Composable
private fun SessionsSection(
    sessions: List<Session>,
    isLoading: Boolean,
    loadFailed: Boolean,
    deletingSessionId: String?,
    onDeleteSession: (String) -> Unit,
    onDeleteOtherSessions: () -> Unit,
    onRetry: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when {
            isLoading && sessions.isEmpty() ->
                CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally), color = colors.primary, strokeWidth = 2.dp)
            loadFailed && sessions.isEmpty() -> {
                Text("Не удалось загрузить сессии", color = colors.textSecondary, fontSize = 14.sp)
                CalmButton(text = "Повторить", onClick = onRetry, style = CalmButtonStyle.TEXT)
            }
            else -> sessions.forEach { session ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PhoneAndroid, null, Modifier.size(20.dp), tint = colors.textSecondary)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // The title joins the device name and platform with " · ", skipping nulls.
                        // If both are null, the joined string is empty and the IP address is
                        // shown, or failing that the session id. For example, name "Phone" with a
                        // null platform gives "Phone".
                        val device = session.deviceInfo
                        Text(
                            text = listOfNotNull(device?.deviceName, device?.platform).joinToString(" · ").ifEmpty { session.ipAddress ?: session.id },
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (session.isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        session.ipAddress?.let { Text(it, color = colors.textSecondary, fontSize = 12.sp) }
                    }
                    // The current session gets no end button and is marked only by its SemiBold
                    // title; a session being deleted shows a spinner in place of its button.
                    if (!session.isCurrent) {
                        if (deletingSessionId == session.id) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = colors.primary, strokeWidth = 2.dp)
                        } else {
                            TextButton(onClick = { onDeleteSession(session.id) }) {
                                Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = colors.error)
                                Spacer(Modifier.width(4.dp))
                                Text("Завершить сессию", color = colors.error, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
        // Shown whenever at least one non-current session is in the list, whatever the loading or
        // failed flags say.
        if (sessions.any { !it.isCurrent }) {
            CalmButton(text = "Завершить все другие сессии", onClick = onDeleteOtherSessions, style = CalmButtonStyle.TEXT)
        }
    }
}

@Composable
private fun NameDialog(initialName: String, isSaving: Boolean, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = CalmSpeechTheme.colors
    // Seeded from initialName only on the dialog's first composition, so later changes to the
    // profile name do not overwrite what is being typed.
    var name by remember { mutableStateOf(initialName) }
    val trimmed = name.trim()
    // Validation runs on the trimmed text: "  A " trims to "A", length 1, and gets the minimum
    // message. Lengths from 2 to 50 pass, and the trimmed text is what onSave receives.
    val error = when {
        trimmed.length < 2 -> "Минимум 2 символа"
        trimmed.length > 50 -> "Максимум 50 символов"
        else -> null
    }
    // Outside taps and back are ignored while saving, and the cancel button is disabled, so the
    // dialog cannot close mid-save; after a success, the updateSuccess effect closes it.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text("Изменить имя") },
        text = {
            CalmInput(value = name, onValueChange = { name = it }, label = "Имя", error = error)
        },
        confirmButton = {
            TextButton(onClick = { onSave(trimmed) }, enabled = error == null && !isSaving) {
                Text(if (isSaving) "Сохранение..." else "Сохранить", color = colors.primary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text("Отмена", color = colors.textSecondary) }
        },
        containerColor = colors.surface,
    )
}

@Composable
private fun ChangePasswordDialog(
    isSaving: Boolean,
    error: String?,
    onSave: (current: String, new: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The mismatch mark waits until something is typed in the confirmation field, but canSave
    // still requires the two to match: new "abc" with an empty confirmation shows no error yet
    // keeps save disabled.
    val mismatch = confirm.isNotEmpty() && confirm != new
    val canSave = current.isNotEmpty() && new.isNotEmpty() && new == confirm && !isSaving
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text("Сменить пароль") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PasswordField(current, { current = it }, "Текущий пароль")
                PasswordField(new, { new = it }, "Новый пароль")
                PasswordField(confirm, { confirm = it }, "Подтвердите пароль", isError = mismatch)
                // Shows the screen-wide error from uiState, which is why the opener clears it
                // first.
                error?.let { Text(it, color = colors.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(current, new) }, enabled = canSave) {
                Text(if (isSaving) "Сохранение..." else "Сохранить", color = colors.primary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text("Отмена", color = colors.textSecondary) }
        },
        containerColor = colors.surface,
    )
}

@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String, isError: Boolean = false) {
    val colors = CalmSpeechTheme.colors
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = ShapeTokens.Input,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.primary,
            unfocusedBorderColor = colors.border,
            errorBorderColor = colors.error,
        ),
    )
}
