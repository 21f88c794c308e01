/*
 * Builds a MediaGridItems from the stored callbacks, lists and colors, then wraps it with f_2. It
 * hands the result, together with count, to h_2.e0 for the scope received as the single argument.
 */
package app.gallery2

import E.h_2
import app.persistent.f_2
import grid.MediaGridItems
import media.PickAction
import app.ui.screens.AppColors

class GridContentLambda(
    val count: Int,
    onPickCamera: PickAction,
    val colors: AppColors,
    onPickImage: PickAction,
    val mediaItems: List<GalleryMediaItem>,
    val selectedItems: List<GalleryMediaItem>,
    val onToggleItem: Function1<GalleryMediaItem, Unit>,
) : Function1<Any?, Any?> {
    /**
     * The PickAction parameters are kept as Function0<Unit> fields and cast back to PickAction
     * when invoked.
     */
    val onPickCamera: Function0<Unit> = onPickCamera
    val onPickImage: Function0<Unit> = onPickImage

    override fun invoke(p1: Any?): Any? {
        val scope = p1 as h_2
        val items = MediaGridItems(
            onPickCamera as PickAction,
            colors,
            onPickImage as PickAction,
            mediaItems,
            selectedItems,
            onToggleItem,
        )
        val content = f_2(true, 870316644, items)
        h_2.e0(scope, count, content)
        return Unit
    }
}
