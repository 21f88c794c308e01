package com.midedor.app.feature.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.components.CalmInput
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.designsystem.ShapeTokens
import com.midedor.shared.wire.dto.AdminUserDto

/** Roles an admin can give, in the wire spelling. */
private val assignableRoles = listOf("user", "moderator", "doctor", "admin")

/** One user as the admin sees it, with verification, ban and role actions. */
@Composable
fun AdminUserDetailScreen(
    userId: String,
    adminViewModel: AdminViewModel,
    onBackClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val state = adminViewModel.userDetailState
    var showBanDialog by remember { mutableStateOf(false) }
    LaunchedEffect(userId) { adminViewModel.loadUserDetail(userId) }
    // A success message shows for a moment and is then cleared.
    LaunchedEffect(state.actionSuccess) {
        if (state.actionSuccess != null) {
            kotlinx.coroutines.delay(3_000L)
            adminViewModel.clearActionSuccess()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        AdminTopBar(title = "Пользователь", onBackClick = onBackClick)
        val user = state.user
        when {
            state.isLoading && user == null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            user == null -> AdminError(state.error ?: "", onRetry = { adminViewModel.loadUserDetail(userId) })
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                UserInfoCard(user)
                state.actionSuccess?.let { Text(it, color = colors.success, fontSize = 14.sp) }
                state.error?.let { Text(it, color = colors.error, fontSize = 14.sp) }
                val busy = state.isActionLoading
                if (user.verificationStatus != "verified") {
                    CalmButton(
                        text = "Верифицировать",
                        onClick = { adminViewModel.verifyUser(user.id) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    )
                }
                if (user.verificationStatus == "pending") {
                    CalmButton(
                        text = "Отклонить",
                        onClick = { adminViewModel.rejectUser(user.id) },
                        modifier = Modifier.fillMaxWidth(),
                        style = CalmButtonStyle.SECONDARY,
                        enabled = !busy,
                    )
                }
                if (user.bannedAt == null) {
                    CalmButton(
                        text = "Заблокировать",
                        onClick = { showBanDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        style = CalmButtonStyle.DANGER,
                        enabled = !busy,
                    )
                } else {
                    CalmButton(
                        text = "Разблокировать",
                        onClick = { adminViewModel.unbanUser(user.id) },
                        modifier = Modifier.fillMaxWidth(),
                        style = CalmButtonStyle.SECONDARY,
                        enabled = !busy,
                    )
                }
                Text("Роль", color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (role in assignableRoles) {
                        CalmButton(
                            text = role,
                            onClick = { adminViewModel.changeUserRole(user.id, role) },
                            modifier = Modifier.weight(1f),
                            style = if (user.role == role) CalmButtonStyle.PRIMARY else CalmButtonStyle.TEXT,
                            enabled = !busy && user.role != role,
                        )
                    }
                }
                if (busy) {
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = colors.primary)
                }
            }
        }
    }

    val user = state.user
    if (showBanDialog && user != null) {
        var reason by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showBanDialog = false },
            title = { Text("Заблокировать пользователя?") },
            text = { CalmInput(value = reason, onValueChange = { reason = it }, label = "Причина бана") },
            confirmButton = {
                TextButton(onClick = {
                    showBanDialog = false
                    adminViewModel.banUser(user.id, reason.trim().ifEmpty { null })
                }) { Text("Заблокировать", color = colors.error) }
            },
            dismissButton = {
                TextButton(onClick = { showBanDialog = false }) { Text("Отмена", color = colors.textSecondary) }
            },
            containerColor = colors.surface,
        )
    }
}

@Composable
private fun UserInfoCard(user: AdminUserDto) {
    val colors = CalmSpeechTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(name = user.name, imageUrl = user.avatarUrl, size = AvatarSize.PROFILE)
        Spacer(Modifier.height(8.dp))
        Text(user.name, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        InfoLine("Email", user.email)
        InfoLine("Телефон", user.phone)
        InfoLine("Регистрация", user.createdAt?.take(10))
        InfoLine("Роль", user.role)
        InfoLine("Статус", user.verificationStatus)
        if (user.bannedAt != null) InfoLine("Причина бана", user.banReason ?: "—")
    }
}

@Composable
private fun InfoLine(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    val colors = CalmSpeechTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = colors.textSecondary, fontSize = 13.sp)
        Text(value, color = colors.textPrimary, fontSize = 13.sp)
    }
}
