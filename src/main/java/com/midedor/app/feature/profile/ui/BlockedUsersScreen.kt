/*
 * Lists the users this account has blocked and lets each one be unblocked, reading everything from
 * ModerationViewModel's uiState. Below a top bar with a back callback come an optional error line
 * and then exactly one of four bodies, checked in order: a spinner, a load-failure message with
 * retry, an empty state, or the list. The first two apply only while the list is empty, so a
 * reload or a failure after data has arrived keeps the existing rows on screen. Unblocking is
 * handed to the view model, which reports the user in progress through isUnblockingUserId.
 */
package com.midedor.app.feature.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.components.EmptyState
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.ModerationViewModel
import com.midedor.designsystem.ShapeTokens

/** Users this account has blocked; each can be unblocked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedUsersScreen(
    viewModel: ModerationViewModel,
    onBackClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val uiState = viewModel.uiState

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        TopAppBar(
            title = {
                Text("Заблокированные", color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = colors.textPrimary)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background),
        )
        // The general error line sits above every body, so it can appear together with the list,
        // the empty state or the failure message.
        uiState.error?.let { error ->
            Text(error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = colors.error, fontSize = 14.sp)
        }
        when {
            uiState.isLoadingBlocked && uiState.blockedUsers.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            // Checked after the loading case, so a retry in flight replaces this message with the
            // spinner; the failure text shows only when loading has finished and the list is still
            // empty.
            uiState.blockedLoadFailed && uiState.blockedUsers.isEmpty() ->
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Не удалось загрузить список",
                            color = colors.error,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Это не значит, что заблокированных нет — запрос к серверу не выполнился.",
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Retry calls bootstrapBlockedUsers on the view model; this screen starts
                        // no load of its own.
                        CalmButton(text = "Повторить", onClick = { viewModel.bootstrapBlockedUsers() }, style = CalmButtonStyle.TEXT)
                    }
                }
            // Reached when the list is empty and neither the loading flag nor the failed flag is
            // set.
            uiState.blockedUsers.isEmpty() ->
                EmptyState(
                    icon = Icons.Filled.Block,
                    title = "Нет заблокированных пользователей",
                    subtitle = "Заблокированные пользователи не смогут отправлять вам сообщения. Разблокировать их можно здесь.",
                )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by user id keeps each row's identity when another user is removed
                // after unblocking.
                items(uiState.blockedUsers, key = { it.id }) { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(ShapeTokens.Card)
                            .background(colors.surface)
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A missing name gives the avatar a "?" placeholder, while the title below
                        // falls back to the user id instead.
                        Avatar(name = user.name ?: "?", imageUrl = user.avatarUrl)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                user.name ?: user.id,
                                color = colors.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A null, empty or whitespace-only reason shows no second line.
                            user.reason?.takeIf { it.isNotBlank() }?.let {
                                Text(it, color = colors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // Only the row whose id equals isUnblockingUserId swaps its button for a
                        // spinner; every other row keeps its button active.
                        if (uiState.isUnblockingUserId == user.id) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
                        } else {
                            TextButton(onClick = { viewModel.unblockUser(user.id) }) {
                                Text("Разблокировать", color = colors.primary, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
