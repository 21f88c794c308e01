/*
 * Takes one incoming value and writes it into a single UI state, with the conversion or rule
 * picked by mode. Most modes cast and store the value directly, so the caller must send the type
 * that mode expects. Several modes go further: they cap length, persist a flag, act on permission
 * results, toggle a gallery selection, or build a list instead of storing anything.
 */
package app.ui.content

import app.collections.JoinHelper
import app.gallery2.GalleryMediaItem
import app.lazylist.LazyListIntervalScope
import app.logging.DebugLog
import app.persistent.ComposableLambda
import app.state.MutableState
import app.ui.chat2.ThemeButtonLambda
import app.ui.chat2.ThemeListItems

/**
 * Merged callbacks that write the received value into a UI state, selected by [mode].
 */
internal class UiStateUpdater(
    private val state: MutableState<Any?>,
    private val mode: Int
) : Function1<Any?, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        // Mode 11 leaves the state unchanged for a 56-character input. In mode 24 an empty result
        // map counts as not granted, and the pending action is cleared in both outcomes, so it
        // runs at most once. In mode 27, with a selection [a, b], an item matching a's uri leaves
        // [b], while an unmatched item is appended.
        when (mode) {
            0 -> { val it = p1 as String; state.setValue(it) }
            1 -> { val it = p1 as String; state.setValue(it) }
            2 -> { val it = p1 as String; state.setValue(it) }
            3 -> { val it = p1 as String; state.setValue(it) }
            4 -> { val it = p1 as Boolean; state.setValue(it) }
            5 -> { val it = p1 as Boolean; state.setValue(it) }
            6 -> { val it = p1 as Boolean; state.setValue(it) }
            7 -> { val it = p1 as Boolean; state.setValue(it) }
            8 -> { val it = p1 as String; state.setValue(it) }
            9 -> { val it = p1 as String; state.setValue(it) }
            10 -> { val it = p1 as String; state.setValue(it) }
            // Name input is capped at 55 characters
            11 -> { val it = p1 as String; if (it.length <= 55) state.setValue(it) }
            // Stores the debug log flag and persists it
            12 -> { val it = p1 as Boolean; state.setValue(it); DebugLog.enabled = it; DebugLog.prefs?.edit()?.putBoolean("debug_log_enabled", it)?.apply() }
            // Here p1 is the list scope, not a value. The list gets a theme button bound to this
            // state, then five fixed items in the order shown.
            13 -> (p1 as LazyListIntervalScope).apply {
                addItem(ComposableLambda(true, -1415379079, ThemeButtonLambda(state, 0)))
                addItem(ThemeListItems.firstItem)
                addItem(ThemeListItems.secondItem)
                addItem(ThemeListItems.thirdItem)
                addItem(ThemeListItems.fourthItem)
                addItem(ThemeListItems.fifthItem)
            }
            14 -> { val it = p1 as Boolean; state.setValue(it) }
            15 -> { val it = p1 as String; state.setValue(it) }
            16 -> { val it = p1 as String; state.setValue(it) }
            17 -> { val it = p1 as String; state.setValue(it) }
            18 -> { val url = p1 as String; state.setValue(url) }
            19 -> { val msgId = p1 as String; state.setValue(msgId) }
            20 -> { val tag = p1 as String; state.setValue(tag) }
            21 -> { val tag = p1 as String; state.setValue(tag) }
            // Modes 22 and 23 ignore p1 and always write false.
            22 -> state.setValue(false)
            23 -> state.setValue(false)
            // Runs the pending action only when every requested permission was granted
            24 -> { val results = p1 as Map<*, *>; if (results.isNotEmpty() && results.values.all { it as Boolean }) { val pendingState = state as? MutableState<(() -> Unit)?>; pendingState?.getValue()?.invoke(); pendingState?.setValue(null) } else { val pendingState = state as? MutableState<(() -> Unit)?>; pendingState?.setValue(null) } }
            25 -> { val it = p1 as Boolean; state.setValue(it) }
            // Only mode 26 casts to a nullable String, so null can be stored here. Every other
            // String mode throws on null.
            26 -> { val messageId = p1 as String?; state.setValue(messageId) }
            // Toggles the item's selection, matched by its uri
            27 -> { val item = p1 as GalleryMediaItem; val currentItems = state.getValue() as List<GalleryMediaItem>; if (currentItems.isNotEmpty() && currentItems.any { it.uri == item.uri }) { state.setValue(currentItems.filter { it.uri != item.uri }) } else { state.setValue(JoinHelper.plus(state.getValue() as List<GalleryMediaItem>, item)) } }
            // Mode 28 and any unlisted mode store p1 as a String.
            28 -> { val it = p1 as String; state.setValue(it) }
            else -> { val it = p1 as String; state.setValue(it) }
        }
    }
}
