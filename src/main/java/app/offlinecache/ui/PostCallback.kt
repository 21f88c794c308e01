/*
 * Bundles several no-argument actions, chosen by kind, with handler and subject holding the
 * objects each kind casts. Kind 0 drops a blocked user from ModerationViewModel state at once and
 * then launches the unblock. Kind 1 runs the reader loop and reports a final status on the
 * connection. Kinds 2 and 4 write into a W.e0_2 holder, kinds 3 and 5 pass an id to a String
 * callback, and other kinds toggle a like.
 */
package app.offlinecache.ui

import app.chat.FeedViewModel
import app.chat.ModerationViewModel
import app.log.LogCategory
import app.wire.dto.AdminUserDto
import app.wire.dto.BlockedUserDto
import androidx.lifecycle.viewModelScope
import com.midedor.shared.domain.model.Post
import kotlinx.coroutines.launch
import java.io.IOException

class PostCallback(
    val handler: Any?,
    val kind: Int,
    val subject: Any?,
) : () -> Unit {

    /**
     * This constructor is for kind 1 only. The reader is stored as handler and the connection as
     * subject, the reverse of the parameter order.
     */
    constructor(connection: Z6.p_2, reader: Z6.t_2) : this(reader, 1, connection)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val subject = subject as BlockedUserDto
                val handler = handler as ModerationViewModel
                val current = handler.getUiState()

                // The blocked lists lose the user and isUnblockingUserId is set before unblockUser
                // runs asynchronously on viewModelScope.
                handler.updateUiState(current.copy(
                    blockedIds = current.blockedIds - subject.id,
                    blockedUsers = current.blockedUsers.filter { it.id != subject.id },
                    isUnblockingUserId = subject.id
                ))

                handler.viewModelScope.launch {
                    handler.unblockUser(subject.id)
                }
            }

            1 -> {
                val subject = subject as Z6.p_2
                val handler = handler as Z6.t_2

                // Read until the reader reports no more frames; the connection is closed with a status either way
                try {
                    handler.c(this)

                    while (handler.a(false, this)) {}
                } catch (e: IOException) {
                    // On an IOException the connection gets 2, 2 plus the exception, and the
                    // method returns without rethrowing. Any other Throwable gets 3, 3 and is
                    // rethrown. A normal loop end gets 1, 9. T6.b_2.c(handler) runs once on each
                    // of these three exits.
                    subject.a(2, 2, e)
                    T6.b_2.c(handler)
                    return
                } catch (e: Throwable) {
                    subject.a(3, 3, null)
                    T6.b_2.c(handler)
                    throw e
                }
                subject.a(1, 9, null)
                T6.b_2.c(handler)
            }

            2 -> (subject as W.e0_2<Post>).value = handler as Post

            3 -> {
                val id = (subject as AdminUserDto).id
                val handler = handler as (String) -> Unit
                handler.invoke(id)
            }

            4 -> {
                val state = subject as W.e0_2<LogCategory?>
                val category = handler as LogCategory
                // This toggles the selection: a holder value of CONNECTION with category
                // CONNECTION becomes null, and a null value becomes CONNECTION.
                state.value = if (state.value == category) null else category
            }

            5 -> {
                val post = subject as Post
                val id = post.id
                val handler = handler as (String) -> Unit
                handler.invoke(id)
            }

            else -> {
                val post = subject as Post
                val id = post.id
                val viewModel = handler as FeedViewModel
                // The like is toggled by post id through FeedViewModel.toggleLike.
                viewModel.toggleLike(id)
            }
        }
    }
}
