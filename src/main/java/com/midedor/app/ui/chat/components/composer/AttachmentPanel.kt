/*
 * A chat composer's bottom sheet for picking attachments. It keeps three pieces of state: the
 * active tab, the selected gallery items and a caption. The selected tab decides which content
 * pane is drawn. The tab bar switches tabs and clears any selection. The caption bar sends the
 * selection with its caption and then resets both.
 */
package com.midedor.app.ui.chat.components.composer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmSpeechTheme

@Composable
fun AttachmentPanel(
    onDismiss: () -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onPickFile: () -> Unit,
    onPickCamera: () -> Unit,
    onRecordVideoCircle: () -> Unit,
    onSendSelection: (List<GalleryMediaItem>, String) -> Unit,
) {
    val colors = CalmSpeechTheme.colors

    // 0 = Галерея, 1 = Видео, 2 = Файл
    var selectedTab by remember { mutableStateOf(0) }
    // Массовый выбор: элементы, по которым уже кликнули
    var selectedItems by remember { mutableStateOf(listOf<GalleryMediaItem>()) }
    // Only one caption exists, shared across tabs. It is cleared whenever the tab changes or a
    // send happens.
    var caption by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {

            // Items are matched by uri, not by object equality. Clicking an item whose uri is
            // already selected removes every entry with that uri. A new item is appended at the
            // end, so the list keeps click order.
            val toggleItem: (GalleryMediaItem) -> Unit = { item ->
                selectedItems = if (selectedItems.any { it.uri == item.uri }) {
                    selectedItems.filterNot { it.uri == item.uri }
                } else {
                    selectedItems + item
                }
            }

            when (selectedTab) {
                0 -> AttachmentGalleryTab(
                    colors = colors,
                    onPickImage = onPickImage,
                    onPickCamera = onPickCamera,
                    selectedItems = selectedItems,
                    onToggleItem = toggleItem,
                )
                1 -> AttachmentVideoTab(
                    colors = colors,
                    onPickVideo = onPickVideo,
                    onRecordVideoCircle = onRecordVideoCircle,
                    selectedItems = selectedItems,
                    onToggleItem = toggleItem,
                )
                // The file tab gets no selection or toggle callback, so the selection count stays
                // 0 while it is shown.
                2 -> AttachmentFileTab(
                    colors = colors,
                    onPickFile = onPickFile,
                    onRecordVideoCircle = onRecordVideoCircle,
                )
            }

            AttachmentTabBar(
                colors = colors,
                selectedTab = selectedTab,
                onTabSelected = { tab ->
                    if (tab != selectedTab) {
                        // The reset only happens on a real tab change. Tapping the tab that is
                        // already active keeps the current selection and caption.
                        selectedItems = emptyList()
                        caption = ""
                    }
                    selectedTab = tab
                },
            )

            // Keyed only on onSendSelection, so the lambda survives recompositions. It still sees
            // current values because it reads the state-backed delegates when called.
            val sendAction = remember(onSendSelection) {
                {
                    // Copies are taken before the reset, so the callback gets the items and
                    // caption as they were, not the cleared values.
                    val items = selectedItems
                    val cap = caption
                    selectedItems = emptyList()
                    caption = ""
                    onSendSelection(items, cap)
                }
            }
            AttachmentCaptionBar(
                colors = colors,
                caption = caption,
                onCaptionChange = { caption = it },
                selectionCount = selectedItems.size,
                onSend = sendAction,
            )

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
