/*
 * Builds the contents of a lazy column in one of two layouts, chosen by kind. Each secondary
 * constructor stores its arguments in the untyped fields in a fixed order, and invoke casts them
 * back, so a field's meaning depends on kind. For a post, scope holds the sections, state the UI
 * state, callback the comments and dismissCallback the view model. Kind 0 emits one row per
 * hashtag message. The other kind emits post headers, the body, media, actions and comments as a
 * sequence of single items and item ranges.
 */
package app.chat.messages

import app.chat.ChatRoomActions
import app.chat.FeedUiState
import app.chat.FeedViewModel
import app.chat.ui3.ChannelItemKeyMapper
import app.chat.ui3.ContentSlotLambda
import app.feed.ComposableSlots
import app.feed.MethodologyItemContent
import app.feed.MethodologySections
import app.feed.PostSectionContent
import app.offlinecache.ui.IndexedItemInvoker
import app.offlinecache.ui.ScreenContentLambda
import app.navigation.compose.MediaUrlItem
import app.ui.content.ContentBlockLambda
import app.ui.content.TextButtonLambda
import app.ui.screens.AppColors
import app.wire.dto.MessageDto
import com.midedor.shared.domain.model.Post
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

// kind 0 lists the messages found for a hashtag; any other kind lists a post with its comments
internal class LazyColumnContent(private val subject: Any, private val colors: Any, private val scope: Any, private val state: Any, private val callback: Any, private val dismissCallback: Any, private val kind: Int) : (LazyListScope) -> Unit {
    
    constructor(messages: MutableState<List<MessageDto>>, colors: AppColors, scope: M6.c_2, sheetState: SheetState, onMessageTap: ChatRoomActions, onDismiss: () -> Unit) :
        this(messages, colors, scope, sheetState, onMessageTap, onDismiss, 0)
    
    constructor(post: Post, sections: MethodologySections?, uiState: FeedUiState, comments: List<Comment>, colors: AppColors, viewModel: FeedViewModel) :
        this(post, colors, sections, uiState, comments, viewModel, 1)
    
    override fun invoke(interval: LazyListScope) {
        when (kind) {
            0 -> {
                // The value is read each time the list content is built. A field of the wrong
                // outer type throws ClassCastException here, while the generic parts of the cast
                // are not checked.
                val messages = (subject as MutableState<List<MessageDto>>).value
                val colors = this.colors as AppColors
                val scope = this.scope as M6.c_2
                val sheetState = this.state as SheetState
                val onMessageTap = this.callback as ChatRoomActions
                val onDismiss = this.dismissCallback as () -> Unit
                // The row count equals messages.size, so every index passed to the row content is
                // within the list. The second argument fills the key position.
                interval.items(
                    messages.size,
                    IndexedItemInvoker(ChannelItemKeyMapper(14), messages, 11),
                    E0.a0_2(10, messages),
                    HashtagSheetItemContent(messages, colors, scope, sheetState, onMessageTap, onDismiss)
                )
            }
            else -> {
                val post = subject as Post
                val sections = scope as MethodologySections?
                val uiState = state as FeedUiState
                val comments = callback as List<Comment>
                val colors = this.colors as AppColors
                val viewModel = dismissCallback as FeedViewModel
                
                // The two header sections always come first, in both layouts.
                interval.item(content = PostSectionContent(post, sections, colors, 0))
                interval.item(content = PostSectionContent(post, sections, colors, 1))
                
                // A methodology post whose sections are null takes the plain body branch but still
                // skips the media, actions and comments below. That leaves two headers, the body
                // and the trailing slot. Example: intro text plus three primary items and nothing
                // else gives 2 headers, the slot item, the intro, slot1, 3 rows, slot2 and slot8,
                // which is ten items.
                if (post.isMethodologyBlock && sections != null) {
                    interval.item(content = ContentSlotLambda(3, post))
                    if (sections.introText.isNotEmpty()) {
                        interval.item(content = ContentBlockLambda(colors, sections, 10))
                    }
                    if (sections.primaryItems.isNotEmpty()) {
                        interval.item(content = ComposableSlots.slot1)
                        // With null as the key, the lazy list keys these rows by position. Each
                        // section list is framed by a slot item before and after it, and these are
                        // emitted only when the list has entries.
                        interval.items(sections.primaryItems.size, null,
                            E0.a0_2(20, sections.primaryItems),
                            FetchPostsContinuation(sections.primaryItems, colors, 2)
                        )
                        interval.item(content = ComposableSlots.slot2)
                    }
                    if (sections.secondaryItems.isNotEmpty()) {
                        interval.item(content = ComposableSlots.slot3)
                        interval.items(sections.secondaryItems.size, null,
                            E0.a0_2(21, sections.secondaryItems),
                            FetchPostsContinuation(sections.secondaryItems, colors, 3)
                        )
                        interval.item(content = ComposableSlots.slot4)
                    }
                    // The notes use isNotBlank, so whitespace-only notes are dropped. The intro
                    // and closing text use isNotEmpty, so whitespace-only strings are kept.
                    if (sections.firstNote.isNotBlank()) {
                        interval.item(content = MethodologyItemContent(sections, 1))
                    }
                    if (sections.secondNote.isNotBlank()) {
                        interval.item(content = MethodologyItemContent(sections, 2))
                    }
                    if (sections.extraItems.isNotEmpty()) {
                        interval.item(content = ComposableSlots.slot5)
                        interval.items(sections.extraItems.size, null,
                            E0.a0_2(17, sections.extraItems),
                            FetchPostsContinuation(sections.extraItems, colors, 1)
                        )
                        interval.item(content = ComposableSlots.slot6)
                    }
                    if (sections.closingTitle.isNotEmpty() || sections.closingText.isNotEmpty()) {
                        interval.item(content = MethodologyItemContent(sections, 0))
                    }
                } else {
                    interval.item(content = ContentBlockLambda(post, 9, colors))
                }
                
                // Example for a plain post with two media URLs, three comments and comments not
                // loading: 2 headers, the body, 2 media rows, the screen content, the text button,
                // 3 comments and slot8 make eleven items.
                if (!post.isMethodologyBlock && post.mediaUrls.isNotEmpty()) {
                    val mediaUrls = post.mediaUrls
                    interval.items(mediaUrls.size, null,
                        E0.a0_2(18, mediaUrls),
                        MediaUrlItem(mediaUrls, 2, post)
                    )
                }
                
                if (!post.isMethodologyBlock) {
                    interval.item(content = ScreenContentLambda(colors, post, viewModel, 9))
                }
                
                if (!post.isMethodologyBlock) {
                    interval.item(content = TextButtonLambda(colors, 9))
                }
                
                if (!post.isMethodologyBlock) {
                    // While comments load, a single placeholder slot replaces the whole comment
                    // list.
                    if (uiState.isLoadingComments) {
                        interval.item(content = ComposableSlots.slot7)
                    } else {
                        interval.items(comments.size,
                            IndexedItemInvoker(ChannelItemKeyMapper(21), comments, 15),
                            E0.a0_2(19, comments),
                            D.j(3, comments)
                        )
                    }
                }
                
                // The trailing slot is emitted for every post, whichever branch ran above.
                interval.item(content = ComposableSlots.slot8)
            }
        }
    }
}
