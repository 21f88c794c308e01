/*
 * Renders one media section chosen by kind: 0 gives ChatScreens.ImageSection and any other value
 * gives PickerComponents.VideoSection. Both receive the same colors, selection list, toggle
 * callback and flags, with the lowest bit of flags set before d_2.V.
 */
package app.gallery2

import W.d_2
import W.n_2
import chat.ChatScreens
import media.PickAction
import media.RecordAction
import picker.PickerComponents
import app.ui.screens.AppColors

class SheetContentLambda(
    val colors: AppColors,
    val onPick: Function0<Unit>,
    val onCapture: Function0<Unit>,
    val selectedItems: List<GalleryMediaItem>,
    val onToggleItem: Function1<GalleryMediaItem, Unit>,
    val flags: Int,
    val kind: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (this.kind) {
            0 -> {
                val composer = p1 as n_2
                p2 as Int
                ChatScreens.ImageSection(
                    colors,
                    onPick as PickAction,
                    onCapture as PickAction,
                    selectedItems,
                    onToggleItem,
                    composer,
                    d_2.V(flags or 1),
                )
                return Unit
            }

            else -> {
                val composer = p1 as n_2
                p2 as Int
                // onCapture is cast to RecordAction here but to PickAction for kind 0. The
                // callback supplied must therefore match the kind, or the cast throws
                // ClassCastException.
                PickerComponents.VideoSection(
                    colors,
                    onPick as PickAction,
                    onCapture as RecordAction,
                    selectedItems,
                    onToggleItem,
                    composer,
                    d_2.V(flags or 1),
                )
                return Unit
            }
        }
    }
}
