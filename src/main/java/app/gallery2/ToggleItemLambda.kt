/*
 * Binds one GalleryMediaItem to a toggle callback so it can run with no arguments. Whatever kind
 * holds, it calls onToggleItem with item and returns Unit.
 */
package app.gallery2

class ToggleItemLambda(
    val onToggleItem: Function1<GalleryMediaItem, Unit>,
    val item: GalleryMediaItem,
    val kind: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (this.kind) {
            0 -> {
                onToggleItem.invoke(item)
                return Unit
            }

            else -> {
                onToggleItem.invoke(item)
                return Unit
            }
        }
    }
}
