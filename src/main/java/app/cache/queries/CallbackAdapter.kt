/*
 * Adapts one stored handler to a single-argument callback, where the variant decides how the
 * argument is cast and what is returned.
 */
package app.cache.queries

import admin.users.UserItemContent
import app.cash.sqldelight.db.SqlCursor
import app.chat.MentionSuggestion
import app.chat.ui3.ReactionPicker

class CallbackAdapter(
    private val handler: (Any?) -> Any?,
    private val variant: Int,
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                // Variant 0 reads column 0 of the current row as a long and returns the handler's
                // own result.
                val cursor = p1 as SqlCursor
                return handler(cursor.getLong(0))
            }
            // Variants 1 and 2 pass the channel id on and drop the handler's result.
            1, 2 -> {
                val channelId = p1 as String
                handler(channelId)
                return Unit
            }
            3 -> {
                val grid = p1 as E.h_2
                // Variant 3 wraps the handler in a UserItemContent and hands the reaction count
                // plus the built item to grid.k.c.
                val size = ReactionPicker.allReactions.size
                val contentType = E0.a0_2()
                val itemContent = UserItemContent(handler)
                val composable = e0.f_2(true, 699646206, itemContent)
                val item = E.f_2(
                    null,
                    E.g_2.p,
                    contentType,
                    composable,
                )
                grid.k.c(size, item)
                return Unit
            }
            else -> {
                // Any other variant casts the argument to MentionSuggestion, and a different type
                // throws ClassCastException.
                val mention = p1 as MentionSuggestion
                handler(mention)
                return Unit
            }
        }
    }
}
