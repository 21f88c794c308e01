/*
 * Shows a modal bottom sheet listing the posts for one tag, loaded through an injected view model.
 * Loading starts when the tag first appears or changes, and the collected UI state then picks one
 * of four views: placeholder cards, an error with a retry, an empty message that offers chat, or
 * the post list. Selecting, dismissing and falling back to chat are all passed back to the caller
 * through callbacks.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.PostsByTagViewModel
import org.koin.androidx.compose.koinViewModel

@Composable
fun PostsByTagSheet(
    tag: String,
    onDismiss: () -> Unit,
    onSelectPost: (String) -> Unit,
    onFallbackToChat: () -> Unit,
    viewModel: PostsByTagViewModel = koinViewModel()
) {
    // With partial expansion skipped, the sheet opens straight to full height and has no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val colors = CalmSpeechTheme.colors

    // Keyed on tag, so load runs on first composition and again only when the tag changes, not on
    // every recomposition.
    LaunchedEffect(tag) {
        viewModel.load(tag)
    }

    // Each new value emitted by uiState triggers a recomposition, which picks the branch below
    // again.
    val state by viewModel.uiState.collectAsState()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
    ) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            Text(
                text = "Посты по #$tag",
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
            )

            HorizontalDivider(color = colors.border.copy(alpha = 0.4f))

            // Branch order matters: loading wins over any stale error or posts, and a failed load
            // shows its error rather than the empty message.
            when {
                state.isLoading -> {
                    LazyColumn(contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp)) {
                        // 3 заглушки на время загрузки
                        items(3) { PostCardSkeleton() }
                    }
                }

                state.error != null -> {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // State is a delegated property, so no smart cast applies and the non-null
                        // assertion relies on the check in this branch's condition.
                        Text(state.error!!, color = colors.textSecondary)
                        Spacer(Modifier.height(8.dp))
                        // Retry calls load directly with the same tag, because the LaunchedEffect
                        // will not rerun while the tag is unchanged.
                        Button(
                            onClick = { viewModel.load(tag) },
                            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                        ) { Text("Повторить") }
                    }
                }

                state.posts.isEmpty() -> {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "Нет постов по этому тегу",
                            color = colors.textSecondary
                        )
                        Spacer(Modifier.height(12.dp))
                        // The chat fallback runs before the sheet is dismissed.
                        Button(
                            onClick = {
                                onFallbackToChat()
                                onDismiss()
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                        ) { Text("Спросить в чате") }
                    }
                }

                else -> {
                    LazyColumn {
                        // Rows are keyed by position, and each row gets the select and dismiss
                        // callbacks along with the theme colors.
                        items(state.posts) { post ->
                            PostsByTagItem(post, onSelectPost, onDismiss, colors)
                        }
                    }
                }
            }
        }
    }
}
