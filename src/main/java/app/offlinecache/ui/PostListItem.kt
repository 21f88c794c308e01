/*
 * Builds one list row from items[index], choosing the row type by kind. Kind 0 shows a
 * BlockedUserRow whose click unblocks through ModerationViewModel. Kind 1 shows a PostCard whose
 * handler stores the post in a W.e0_2 holder. Other kinds show a LogCategory entry via S.c0_2.a
 * whose click toggles that holder. The clicks are PostCallback kinds 0, 2 and 4, and context and
 * holder are cast differently per kind.
 */
package app.offlinecache.ui

import app.chat.ModerationUiState
import app.chat.ModerationViewModel
import admin.users.PostsScreenKt
import app.chat.PostsUiState
import app.log.LogCategory
import app.ui.components.BlockedUserRowKt
import app.ui.screens.AppColors
import app.ui.screens.ConnectionColors
import app.ui.screens.ScreenLambda
import app.wire.dto.BlockedUserDto
import com.midedor.shared.domain.model.Post

class PostListItem(
    val items: List<Any?>,
    val context: Any?,
    val holder: Any?,
    val kind: Int,
) : (D.d_2, Int, W.n_2, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: D.d_2, index: Int, composer: W.n_2, changed: Int) {
        var dirty = changed
        // Scope and index bits are filled in only when changed leaves them empty. The scope adds 4
        // if impl.g(scope) is true and 2 otherwise; the index adds 32 or 16 by impl.e(index).
        if ((changed and 6) == 0) {
            dirty = dirty or (if ((composer as W.s).g(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if ((composer as W.s).e(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if ((dirty and 0x93) == 146) {
            // The 0x93 mask needs bits 128, 16 and 2 set and bit 1 clear. For example, changed =
            // 128 with g and e both false gives 146, which matches. If g is true instead, dirty is
            // 148, and 148 and 0x93 = 144, so the row is built.
            val skipping = composer as W.s
            if (skipping.E()) {
                skipping.T()
                return
            }
        }

        val post = items[index]
        val impl = composer as W.s

        when (kind) {
            0 -> {
                val post = post as BlockedUserDto

                impl.Z(-1112120011)
                val ui = context as ModerationUiState
                // alreadyBlocked is true only for the entry whose id equals selectedUserId.
                BlockedUserRowKt.BlockedUserRow(
                    post = post,
                    alreadyBlocked = ui.selectedUserId == post.id,
                    onClick = PostCallback(holder as ModerationViewModel, 0, post),
                    composer = impl,
                    changed = 8
                )
                impl.q(false)
            }

            1 -> {
                val post = post as Post

                impl.Z(874836871)
                val ui = context as PostsUiState
                // isExpanded compares selectedId with the post id. The kind-2 callback writes this
                // post into the holder.
                PostsScreenKt.PostCard(
                    post = post,
                    isExpanded = ui.selectedId == post.id,
                    handler = PostCallback(post, 2, holder as W.e0_2<*>),
                    composer = impl,
                    changed = 8
                )
                impl.q(false)
            }

            else -> {
                val item = post as LogCategory

                impl.Z(-1918695938)
                val expanded = holder as W.e0_2<LogCategory?>
                val selected = expanded.value == item

                impl.Z(-1724459325)
                val itemChanged = impl.g(item)
                val cached = impl.O()
                // A new kind-4 callback is created and passed to impl.j0 when impl.g(item) is true
                // or impl.O() returns the W.m_2.a object. Otherwise the object from impl.O() is
                // reused as the click action.
                val handle = if (itemChanged || cached === W.m_2.a) {
                    val handle = PostCallback(item, 4, expanded)
                    impl.j0(handle)
                    handle
                } else {
                    cached
                }
                val c = handle as () -> Unit
                impl.q(false)

                val h = ScreenLambda(item, 3, expanded)
                val cached1 = e0.g_2.c(1344648035, h, impl)
                // CONNECTION gets ConnectionBackground with Alert text. Other categories use
                // DefaultBackground with textPrimary, so context must be AppColors only for them.
                val bgColor = if (item == LogCategory.CONNECTION) ConnectionColors.ConnectionBackground else ConnectionColors.DefaultBackground
                val textColor = if (item == LogCategory.CONNECTION) ConnectionColors.Alert else (context as AppColors).textPrimary

                S.c0_2.a(
                    selected,
                    c,
                    cached1,
                    null,
                    false,
                    null,
                    null,
                    null,
                    S.t0_2.a(bgColor, textColor, impl),
                    null,
                    null,
                    null,
                    impl,
                    0x180,
                    0,
                )
                // This closes impl.Z(-1918695938); the inner Z(-1724459325) was already closed
                // after the callback lookup.
                impl.q(false)
            }
        }
    }
}
