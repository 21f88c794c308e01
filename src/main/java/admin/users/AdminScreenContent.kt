/*
 * Stores the arguments of an admin content draw and replays it on invoke, forwarding the view
 * model, both navigation handlers and the dismiss callback to AppUtils.drawAdminContent.
 */
package admin.users

import app.chat.AdminUsersViewModel
import app.main.AppUtils
import app.gallery.NavActionHandler

/**
 * Recomposition callback that draws the admin content again with the captured arguments.
 */
public class AdminScreenContent(
    public val adminViewModel: AdminUsersViewModel,
    public val onBackClick: NavActionHandler,
    public val onUsersClick: NavActionHandler,
    public val onDismiss: () -> Unit,
    public val changedFlags: Int,
    private val caseIndex: Int
) : Function2<W.n_2, Int, Unit> {
    override fun invoke(composer: W.n_2, changed: Int) {
        // The incoming changed value is not used; the stored changedFlags with bit 0x1 set go
        // through W.d_2.V instead.
        AppUtils.drawAdminContent(
            adminViewModel = adminViewModel,
            onBackClick = onBackClick,
            onUsersClick = onUsersClick,
            onDismiss = onDismiss,
            composer = composer,
            changed = W.d_2.V(changedFlags or 0x1)
        )
    }
}
