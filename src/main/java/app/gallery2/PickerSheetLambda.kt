/*
 * Captures the seven attachment-sheet callbacks plus flags. When called with a composer and an
 * Int, it renders AttachmentSheet.AttachmentPickerSheet with them. flags passes through d_2.V with
 * its lowest bit set, so 2 becomes 3 and 3 stays 3.
 */
package app.gallery2

import W.d_2
import W.n_2
import actions.SendSelection
import chat.AttachmentSheet
import media.PickAction
import media.RecordAction

class PickerSheetLambda(
    onDismiss: PickAction,
    onPickImage: PickAction,
    onPickVideo: PickAction,
    onPickFile: PickAction,
    onPickCamera: PickAction,
    onRecordVideoCircle: RecordAction,
    onSendSelection: SendSelection,
    val flags: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Each callback is stored under a plain function type and cast back to its specific type in
     * invoke. The casts hold because these fields are set only from the typed constructor
     * parameters.
     */
    val onDismiss: Function0<Unit> = onDismiss
    val onPickImage: Function0<Unit> = onPickImage
    val onPickVideo: Function0<Unit> = onPickVideo
    val onPickFile: Function0<Unit> = onPickFile
    val onPickCamera: Function0<Unit> = onPickCamera
    val onRecordVideoCircle: Function0<Unit> = onRecordVideoCircle
    val onSendSelection: Function2<List<GalleryMediaItem>, Boolean, Unit> = onSendSelection

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as n_2
        p2 as Int
        AttachmentSheet.AttachmentPickerSheet(
            onDismiss as PickAction,
            onPickImage as PickAction,
            onPickVideo as PickAction,
            onPickFile as PickAction,
            onPickCamera as PickAction,
            onRecordVideoCircle as RecordAction,
            onSendSelection as SendSelection,
            composer,
            d_2.V(flags or 1),
        )
        return Unit
    }
}
