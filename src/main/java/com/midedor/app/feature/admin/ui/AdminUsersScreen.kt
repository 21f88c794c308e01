package com.midedor.app.feature.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.designsystem.ShapeTokens
import com.midedor.shared.wire.dto.AdminUserDto
import kotlinx.coroutines.delay

/** Admin user list with a search by name or email; a tap opens the user. */
@Composable
fun AdminUsersScreen(
    adminViewModel: AdminViewModel,
    onBackClick: () -> Unit,
    onUserClick: (String) -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val state = adminViewModel.usersState
    var query by remember { mutableStateOf(state.searchQuery) }
    // Waits for a pause in typing before asking the server; the first run loads the whole list.
    LaunchedEffect(query) {
        if (query != state.searchQuery || state.users.isEmpty()) {
            if (query.isNotEmpty()) delay(300L)
            adminViewModel.loadUsers(query)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        AdminTopBar(title = "Пользователи", onBackClick = onBackClick)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Поиск по имени или email...", color = colors.placeholder) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = colors.textSecondary) },
            singleLine = true,
            shape = ShapeTokens.Input,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = colors.border,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
            ),
        )
        when {
            state.isLoading && state.users.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            state.error != null && state.users.isEmpty() -> AdminError(state.error, onRetry = { adminViewModel.loadUsers(query) })
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(state.users, key = { it.id }) { user ->
                    AdminUserRow(user, onClick = { onUserClick(user.id) })
                }
            }
        }
    }
}

@Composable
private fun AdminUserRow(user: AdminUserDto, onClick: () -> Unit) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name = user.name, imageUrl = user.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.name, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            (user.email ?: user.phone)?.let {
                Text(it, color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(user.role, color = colors.textSecondary, fontSize = 12.sp)
            Text(
                user.verificationStatus,
                color = when (user.verificationStatus) {
                    "verified" -> colors.success
                    "rejected" -> colors.error
                    else -> colors.accentWarm
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
