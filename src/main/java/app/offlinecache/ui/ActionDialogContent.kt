/*
 * Forwards flag and two actions to one of two composables by kind. Kind 0 calls
 * DialogsKt.DeleteForeverDialog with them as confirm and dismiss handlers. Any other kind calls
 * ProfileActionsKt.ProfileActions with them as consultation-request and admin-panel handlers.
 */
package app.offlinecache.ui

import app.ui.components.DialogsKt
import app.ui.profile.ProfileActionsKt

class ActionDialogContent(
    val flag: Boolean,
    val primaryAction: () -> Unit,
    val secondaryAction: () -> Unit,
    val changedFlags: Int,
    val kind: Int,
) : (W.n_2, Int) -> Unit {

    override fun invoke(composer: W.n_2, changed: Int) {
        when (kind) {
            0 -> {
                val onConfirmDelete = primaryAction
                val onDismiss = secondaryAction
                // The lowest bit of changedFlags is forced on before W.d_2.V, so 4 becomes 5 and 5
                // stays 5. The result is passed as the final argument.
                val modifierChanged = W.d_2.V(
                    changedFlags or 1
                )
                DialogsKt.DeleteForeverDialog(
                    flag,
                    onConfirmDelete,
                    onDismiss,
                    composer,
                    modifierChanged
                )
            }
            else -> {
                val onConsultationRequestClick = primaryAction
                val onAdminPanelClick = secondaryAction
                // Same derivation as kind 0, so both targets get matching flag values.
                val modifierChanged = W.d_2.V(
                    changedFlags or 1
                )
                ProfileActionsKt.ProfileActions(
                    flag,
                    onConsultationRequestClick,
                    onAdminPanelClick,
                    composer,
                    modifierChanged
                )
            }
        }
    }
}
