/*
 * Renders the entry screen of the admin panel. AdminDashboardScreen asks AdminViewModel to load
 * the dashboard whenever it enters composition. From dashboardState it shows a spinner, an error
 * with retry, or two rows of figures, and below them the links to the user and post screens.
 * StatCard draws one figure over its label. AdminTopBar and AdminError are internal, so other code
 * in the module can reuse the same top bar and error view.
 */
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.feature.profile.ui.ProfileSettingItem
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.designsystem.ShapeTokens

/** Entry of the admin panel: the dashboard figures and the way to users and posts. */
@Composable
fun AdminDashboardScreen(
    adminViewModel: AdminViewModel,
    onBackClick: () -> Unit,
    onOpenUsers: () -> Unit,
    onOpenPosts: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val state = adminViewModel.dashboardState
    // The key is Unit, so loading runs each time the screen enters composition; coming back from
    // users or posts loads the figures again.
    LaunchedEffect(Unit) { adminViewModel.loadDashboard() }

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        AdminTopBar(title = "Админ-панель", onBackClick = onBackClick)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val stats = state.stats
            // Stats already loaded take priority over loading and error, so a reload that fails or
            // is still running keeps showing the last figures. With no stats, no loading and no
            // error, no branch draws and only the links appear.
            when {
                state.isLoading && stats == null ->
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = colors.primary)
                    }
                state.error != null && stats == null -> AdminError(state.error, onRetry = { adminViewModel.loadDashboard() })
                stats != null -> {
                    // The three cards in a row share the width equally, after the two 12 dp gaps
                    // are taken out.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StatCard("Пользователи", stats.totalUsers, Modifier.weight(1f))
                        StatCard("Активные", stats.activeUsers, Modifier.weight(1f))
                        StatCard("Ожидают", stats.pendingUsers, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StatCard("Сообщения сегодня", stats.messagesToday, Modifier.weight(1f))
                        StatCard("За неделю", stats.messagesThisWeek, Modifier.weight(1f))
                        StatCard("Публикации", stats.postsCount, Modifier.weight(1f))
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The links are drawn in every state, so users and posts can be reached while the
            // figures load or after they fail.
            ProfileSettingItem(
                icon = Icons.Filled.People,
                iconTint = colors.primary.copy(alpha = 0.08f),
                iconColor = colors.primary,
                text = "Пользователи",
                onClick = onOpenUsers,
            )
            ProfileSettingItem(
                icon = Icons.AutoMirrored.Filled.Article,
                iconTint = colors.primary.copy(alpha = 0.08f),
                iconColor = colors.primary,
                text = "Публикации",
                onClick = onOpenPosts,
            )
        }
    }
}

@Composable
private fun StatCard(label: String, value: Int, modifier: Modifier = Modifier) {
    val colors = CalmSpeechTheme.colors
    Column(
        modifier = modifier
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value is shown as a plain integer, with no digit grouping.
        Text("$value", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        // A label may wrap onto two lines in the narrow card, which takes a third of the row.
        Text(label, color = colors.textSecondary, fontSize = 11.sp, maxLines = 2)
    }
}

/** Top bar of the admin screens: back arrow and title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdminTopBar(title: String, onBackClick: () -> Unit) {
    val colors = CalmSpeechTheme.colors
    // The bar's container uses the screen background color, so the bar blends with the page.
    TopAppBar(
        title = { Text(title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = colors.textPrimary)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background),
    )
}

/** Error text with a retry action, for a screen that has nothing else to show. */
@Composable
internal fun AdminError(error: String, onRetry: () -> Unit) {
    val colors = CalmSpeechTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = error, color = colors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        // The retry action is passed in by the caller; on the dashboard it calls loadDashboard
        // again.
        TextButton(onClick = onRetry) { Text(text = "Повторить", color = colors.primary) }
    }
}
