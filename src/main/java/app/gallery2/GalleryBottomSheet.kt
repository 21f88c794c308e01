/*
 * Lays out the attachment bottom sheet as a full-width column. It stacks a content area chosen by
 * the active tab, the tab bar, a caption bar with a send action and bottom spacing. The three
 * MutableState parameters belong to the caller and are shared with the handler objects built here.
 * Changes made through those handlers are read back when this composable next recomposes.
 */
package app.gallery2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chat.compose.AttachmentTabBar
import app.chat.ui3.MediaCaptionBar
import app.ui.screens.AppColors
import app.offlinecache.ui.ConfirmClickHandler
import app.ui.ActionLambda
import app.ui.content.UiStateUpdater

@Composable
internal fun ColumnScope.GalleryBottomSheet(
    colors: AppColors,
    onRequestStoragePermission: () -> Unit,
    onRequestCameraPermission: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onRequestAudioRecordPermission: () -> Unit,
    onRequestAudioPermission: () -> Unit,
    onSelectionChange: (List<GalleryMediaItem>, String) -> Unit,
    selectedItems: MutableState<List<GalleryMediaItem>>,
    activeTab: MutableState<Int>,
    captionState: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Content Area
        val onToggleItem = remember { UiStateUpdater(selectedItems, 27) }
        // Only tabs 0, 1 and 2 render content. Any other activeTab value leaves the content area
        // empty, while the tab bar and caption bar still show.
        when (activeTab.value) {
            // Tabs 0 and 1 share one toggle handler. It is remembered without keys, so it keeps
            // the selectedItems state passed on first composition.
            0 -> SelectableItemList(
                colors = colors,
                onRequestStoragePermission = onRequestStoragePermission,
                onRequestCameraPermission = onRequestCameraPermission,
                mediaItems = selectedItems.value,
                onItemsSelected = onToggleItem
            )
            1 -> ItemSelectionList(
                colors = colors,
                onRequestContactsPermission = onRequestLocationPermission,
                onPickVideo = onRequestAudioRecordPermission,
                mediaItems = selectedItems.value,
                onItemsSelected = onToggleItem
            )
            // This tab gets neither selectedItems nor the toggle handler, only colors and two
            // permission callbacks.
            2 -> showRecentFiles(
                colors = colors,
                onRequestCameraPermission = onRequestAudioPermission,
                onDocumentPicked = onRequestAudioRecordPermission
            )
        }

        // Tabs Row
        AttachmentTabBar(
            colors = colors,
            activeTab = activeTab.value,
            onTabSelected = remember { ActionLambda(activeTab, selectedItems, captionState, 6) }
        )

        // Caption Input
        val onCaptionChange = remember { UiStateUpdater(captionState, 28) }
        // Reading selectedItems.value here subscribes this composable to the selection, so the
        // count on the caption bar follows each new list.
        val attachmentCount = selectedItems.value.size
        // Keyed only on onSelectionChange, so a new send handler is built when the caller passes a
        // different callback; the captured state holders are not keys.
        val onSendClick = remember(onSelectionChange) { ConfirmClickHandler(onSelectionChange, selectedItems, captionState, 1) }

        MediaCaptionBar(
            colors = colors,
            captionText = captionState.value,
            onCaptionChange = onCaptionChange,
            attachmentCount = attachmentCount,
            onSendClick = onSendClick
        )

        Spacer(modifier = Modifier.height(8.dp))
    }
}
