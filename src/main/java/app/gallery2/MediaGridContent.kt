/*
 * Supplies the body of a lazy grid. Each call builds one MediaItemCell from these parameters and
 * registers `columns` items. Each item is drawn by cell.Content with its grid index, so indices 0
 * and 1 always get the cell's two fixed tiles.
 */
package app.gallery2

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import app.ui.screens.AppColors

internal class MediaGridContent(
    private val columns: Int,
    private val onRecordVideoCircle: () -> Unit,
    private val colors: AppColors,
    private val onPickVideo: () -> Unit,
    private val mediaItems: List<GalleryMediaItem>,
    private val selectedItems: List<GalleryMediaItem>,
    private val onToggleItem: (GalleryMediaItem) -> Unit,
    private val context: Context,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        val cell = MediaItemCell(
            onRecordVideoCircle,
            colors,
            onPickVideo,
            mediaItems,
            selectedItems,
            onToggleItem,
            context
        )
        scope.items(count = columns) { index -> cell.Content(index) }
    }
}
