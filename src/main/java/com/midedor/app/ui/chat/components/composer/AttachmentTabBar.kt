/*
 * Draws a full-width row of three equal-width attachment tabs (photo, video, file) on the theme's
 * surface colour. The bar keeps no state: the caller passes the selected index and receives the
 * tapped index through onTabSelected, so the highlight moves only when the caller passes that
 * index back.
 */
package com.midedor.app.ui.chat.components.composer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.midedor.designsystem.CalmSpeechColors

/**
 * selectedTab is compared with 0, 1 and 2; any other value, such as -1, shows no tab as selected.
 */
@Composable
fun AttachmentTabBar(
    colors: CalmSpeechColors,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
) {
    // The row tag and the per-tab tags let UI tests find these views without matching the label
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .testTag("attachment_tab_bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab has weight 1f, so the three split the row width into equal thirds.
        AttachmentTab(
            colors = colors,
            icon = Icons.Filled.Photo,
            label = "Фото",
            selected = selectedTab == 0,
            onClick = { onTabSelected(0) },
            modifier = Modifier
                .weight(1f)
                .testTag("attachment_tab_photo"),
        )

        AttachmentTab(
            colors = colors,
            icon = Icons.Filled.Videocam,
            label = "Видео",
            selected = selectedTab == 1,
            onClick = { onTabSelected(1) },
            modifier = Modifier
                .weight(1f)
                .testTag("attachment_tab_video"),
        )

        AttachmentTab(
            colors = colors,
            icon = Icons.Filled.AttachFile,
            label = "Файл",
            selected = selectedTab == 2,
            onClick = { onTabSelected(2) },
            modifier = Modifier
                .weight(1f)
                .testTag("attachment_tab_file"),
        )
    }
}
