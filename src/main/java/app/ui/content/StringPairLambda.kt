/*
 * Replays one of six composables that each take two strings, chosen by the type tag: an info row,
 * a days stat, a profile card field, a post author section, media content or a closing section.
 * Both strings are stored as key and value and passed on under the callee's own parameter names.
 * Flags are forwarded with the force bit set.
 */
package app.ui.content

import androidx.compose.runtime.Composer
import app.offlinecache.ui.ProfileCard
import app.state.ComposeUtils
import app.feed.PostContent
import app.ui.widgets.StatWidgets
import kotlin.jvm.functions.Function2

/**
 * StringPairLambda - recomposition callback for two-string composables
 */
class StringPairLambda(
    private val flags: Int,
    private val type: Int,
    private val key: String?,
    private val value: String?
) : Function2<Composer, Int, Unit> {

    /**
     * Shorthand for tag 1 that fills value with a fixed string, so the caller passes only the
     * number shown in key.
     */
    constructor(key: String?, flags: Int) : this(flags, 1, key, "дней")
    
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Every branch requires key to be non-null through !!. Value is also required except in
        // tag 1, which reads only key, and tag 3, where a null avatar URL is passed on as is. Any
        // tag above 4 goes to the closing section.
        when (type) {
            0 -> StatusScreen.infoRow(
                number = key!!,
                text = value!!,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            1 -> StatWidgets.DaysStat(
                value = key!!,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            2 -> ProfileCard(
                label = key!!,
                value = value!!,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            3 -> PostContent.AuthorSection(
                authorName = key!!,
                avatarUrl = value,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            4 -> PostContent.MediaContent(
                url = key!!,
                postId = value!!,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            else -> PostContent.ClosingSection(
                closing = key!!,
                bookCall = value!!,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
        }
    }
}
