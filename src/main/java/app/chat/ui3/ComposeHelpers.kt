/*
 * Builds the Compose UI for the chat list and shared placeholders, plus small helpers for bit
 * packing, tagged logging, progression alignment and key-event dispatch before API 28.
 * ChatListScreen ties a ChatListViewModel to the screen lifecycle through effects, picks loading,
 * error or list content from its state, and opens an actions dialog through a remembered selected
 * channel. The key-event helpers keep reflection lookups cached in this object's properties,
 * filled lazily on first use. dispatchKeyEventCompat and dispatchPendingKeyEvent both return early
 * on API 28 and above, and the second keeps its per-view bookkeeping in view tags.
 */
package app.chat.ui3

import android.app.Activity
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.R
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.analytics.TrackScreen
import app.navigation.NavigateAction
import app.ui.content.LocalThemeColors
import app.ui.font.AppFontFamily
import app.ui.loading.LoadingPlaceholder
import app.viewmodel.BannerState
import app.chat.ChatListViewModel
import app.viewmodel.MainViewModel
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.UserRole
import org.koin.androidx.compose.koinViewModel
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.ArrayList

object ComposeHelpers {

    /**
     * Full-width strip that shows the tag in the theme's primary colour over a faint wash of that
     * same colour; the state parameter is not read here.
     */
    @Composable
    fun TintedSurface(tag: String, state: BannerState) {
        val theme = LocalThemeColors.current
        // At 10% alpha the background stays light enough for the primary-coloured text to read on
        // top of it.
        val tint = theme.primary.copy(alpha = 0.1f)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = tint
        ) {
            Text(
                text = tag,
                color = theme.primary
            )
        }
    }

    /**
     * Drives the chat list from chatListViewModel and reads the session from viewModel. Each
     * effect below forwards one kind of change to the list model, and the body then picks what to
     * show from the list model's state.
     */
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
    @Composable
    fun ChatListScreen(
        chatListViewModel: ChatListViewModel,
        onOpen: NavigateAction,
        viewModel: MainViewModel = koinViewModel()
    ) {
        TrackScreen("ChatList")
        // A Unit key runs this once each time the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            chatListViewModel.loadChannels()
        }
        val uiState = viewModel.uiState
        // The keyed effects also run on first composition, so onUserChanged and
        // onConnectionChanged get the current values at once and then again on each change.
        LaunchedEffect(uiState.userId) {
            chatListViewModel.onUserChanged(uiState.userId)
        }
        LaunchedEffect(uiState.isConnected) {
            chatListViewModel.onConnectionChanged(uiState.isConnected)
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        // A lifecycle registry brings a new observer up to its current state, so an already
        // resumed owner sends ON_RESUME straight away. The screen can therefore call both
        // loadChannels and refresh when it first appears. The observer is removed on dispose or
        // when the owner changes, so there is never more than one per owner.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) chatListViewModel.refresh()
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        // onScreenClosed runs when the screen leaves composition, and also when a different view
        // model instance is passed in.
        DisposableEffect(chatListViewModel) {
            onDispose { chatListViewModel.onScreenClosed() }
        }
        val theme = LocalThemeColors.current
        val state = chatListViewModel.state

        // Non-direct channels come first in the list and direct ones after them, and each group
        // keeps the order it has in state.
        val groups = chatListViewModel.state.channels.filter { it.type != ChannelType.DIRECT }
        val direct = chatListViewModel.state.channels.filter { it.type == ChannelType.DIRECT }

        // Only the ADMIN role counts here. Any other role, or a null role, gives false.
        val canCreate = chatListViewModel.state.currentUserRole == UserRole.ADMIN
        val mutedChannelIds = chatListViewModel.mutedChannelIds.collectAsState()
        // The actions dialog is shown while this holds a channel; a long press sets it and the
        // dialog's dismiss callback clears it.
        val selectedChannel = remember { mutableStateOf<Channel?>(null) }
        val haptic = LocalHapticFeedback.current

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Чаты",
                    color = theme.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFontFamily
                )
            }
            val error = state.error
            // The loading and error screens appear only when there are no channels; once channels
            // are cached, a reload or error keeps the list visible.
            if (state.isLoading && state.channels.isEmpty()) {
                LoadingPlaceholder(5)
            } else if (error != null && state.channels.isEmpty()) {
                // A moderation error gets its own screen instead of the generic error
                if (error.contains("модерации", ignoreCase = false)) {
                    ModerationPendingView(state.moderationState, { chatListViewModel.loadChannels() })
                } else {
                    ErrorPlaceholder(Icons.Filled.Warning, "Не удалось загрузить чаты", error)
                }
            } else {
                // The pull indicator follows state.isRefreshing, so it stays up until the view
                // model clears that flag after refresh().
                val onRefresh = { chatListViewModel.refresh() }
                val pullState = rememberPullToRefreshState()
                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                    state = pullState
                ) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Channel ids serve as LazyColumn keys and must be unique across the
                        // combined list, since the lazy list rejects duplicate keys.
                        items(groups + direct, key = { it.id }) { channel ->
                            Text(
                                text = channel.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onClick = { onOpen.openChannel(channel.id) },
                                        onLongClick = {
                                            if (canCreate || mutedChannelIds.value.isNotEmpty() || state.channels.isNotEmpty()) {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            }
                                            selectedChannel.value = channel
                                        }
                                    )
                                    .padding(horizontal = 20.dp, vertical = 12.dp)
                            )
                        }
                    }
                }
            }
        }

        // Whether the channel is muted is read from the collected set on each recomposition, so
        // the dialog reflects a toggle once mutedChannelIds emits.
        val channel = selectedChannel.value
        if (channel != null) {
            ChannelActionsDialog(
                channel.id,
                channel.name,
                mutedChannelIds.value.contains(channel.id),
                { chatListViewModel.toggleMute(channel.id) },
                { selectedChannel.value = null }
            )
        }
    }

    /**
     * Zero-content Spacer whose size comes from the caller's modifier; onDraw paints behind it on
     * every draw pass.
     */
    @Composable
    fun DrawModifierBox(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
        Spacer(modifier.drawBehind(onDraw))
    }

    // Packs two floats into one long: the first in the high 32 bits, the second in the low 32 bits
    fun packFloats(a: Float, b: Float): Long {
        // Raw bits keep each NaN's exact bit pattern, so unpacking gives back the same bits.
        val aBits = java.lang.Float.floatToRawIntBits(a)
        val bBits = java.lang.Float.floatToRawIntBits(b)
        // The mask stops sign extension: for b = -1f the bits are 0xBF800000, which as a plain
        // toLong would fill the high word with ones and corrupt a.
        return (aBits.toLong() shl 32) or (bBits.toLong() and 0xffffffffL)
    }

    /**
     * The message is formatted only when the tag is loggable at DEBUG, so a disabled tag skips
     * String.format entirely; the tag is "TRuntime." plus component.
     */
    fun logDebug(component: String, templatePart: String, name: Any?) {
        if (Log.isLoggable("TRuntime.$component", Log.DEBUG)) {
            Log.d("TRuntime.$component", String.format(templatePart, name))
        }
    }

    /**
     * Same tag scheme as logDebug, but checked at ERROR level, and the throwable's stack trace
     * goes into the log entry.
     */
    fun logError(component: String, message: String, throwable: Exception) {
        val tag = "TRuntime.$component"
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, throwable)
        }
    }

    /**
     * Centred full-size column with icon, title and message; the caller's modifier is applied
     * before fillMaxSize and the 32dp padding.
     */
    @Composable
    fun ErrorPlaceholder(
        icon: ImageVector,
        title: String,
        message: String,
        modifier: Modifier = Modifier,
        onRetry: (@Composable () -> Unit)? = null
    ) {
        val theme = LocalThemeColors.current
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(64.dp), tint = theme.iconTint)
            Spacer(Modifier.height(20.dp))
            Text(
                text = title,
                color = theme.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = message,
                color = theme.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            // onRetry is a composable slot, not a click handler: it is drawn below the message,
            // and a null slot draws nothing.
            if (onRetry != null) {
                onRetry()
            }
        }
    }

    /**
     * Fixed notice row, drawn on the surface colour with a lock icon; the text is hard-coded and
     * takes no parameters.
     */
    @Composable
    fun ReadOnlyNotice(modifier: Modifier = Modifier) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = "Писать Вере сейчас нельзя. Эту функцию открывает администратор.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Last element of a progression from start towards end with the given step
    fun alignToStep(start: Int, end: Int, step: Int): Int {
        // If the progression is empty or has one element (start >= end with a positive step), end
        // is returned unchanged. For start 0, end 10, step 3: modEnd 1, modStart 0, diff 1, so the
        // result is 9, the last of 0, 3, 6, 9.
        var result = end
        if (step > 0) {
            if (start < end) {
                val endMod = end % step
                // Kotlin's % keeps the sign of the dividend, so -7 % 3 is -1; adding step moves it
                // to 2, and the difference of residues is then correct for negative bounds too.
                val modEnd = if (endMod < 0) endMod + step else endMod
                val startMod = start % step
                val modStart = if (startMod < 0) startMod + step else startMod
                val diff = (modEnd - modStart) % step
                val res = if (diff < 0) diff + step else diff
                result -= res
            }
        } else {
            // Reached only when step <= 0, so the throw here is just for step == 0.
            if (step >= 0) {
                throw IllegalArgumentException("Step is zero.")
            }
            // For start 10, end 0, step -3: modStart 1, modEnd 0, diff 1, so the result is 1, the
            // last of 10, 7, 4, 1. If start <= end, end is returned.
            if (start > end) {
                val absStep = -step
                val startMod = start % absStep
                val modStart = if (startMod < 0) startMod + absStep else startMod
                val endMod = end % absStep
                val modEnd = if (endMod < 0) endMod + absStep else endMod
                val diff = (modStart - modEnd) % absStep
                val res = if (diff < 0) diff + absStep else diff
                result += res
            }
        }
        return result
    }

    /**
     * Each lookup flag is set even when the lookup fails, so a missing method or field is searched
     * for only once and after that left null.
     */
    var menuKeyLookupDone = false
    var onMenuKeyEventMethod: Method? = null
    
    var onKeyListenerLookupDone = false
    var onKeyListenerField: Field? = null
    
    var keyDispatchMethod: Method? = null
    var keyEventConstructor: java.lang.reflect.Constructor<*>? = null
    var dispatchKeyEventMethod: java.lang.reflect.Method? = null

    /**
     * Sends a key event through the same chain a window callback would use, returning true as soon
     * as one stage handles it. A null l returns false, and on API 28+ the result is just
     * l.superDispatchKeyEvent.
     */
    fun dispatchKeyEventCompat(
        l: v1.l_2?,
        view: View?,
        callback: Window.Callback,
        keyEvent: KeyEvent
    ): Boolean {
        if (l == null) return false

        // On these releases no Activity, Dialog or view handling below takes place.
        if (Build.VERSION.SDK_INT >= 28) {
            return l.superDispatchKeyEvent(keyEvent)
        }

        if (callback is Activity) {
            val activity = callback as Activity
            // Called first, the way an Activity's own dispatch reports any key as user
            // interaction.
            activity.onUserInteraction()
            val window = activity.window
            
            if (window.hasFeature(8)) {
                val actionBar = activity.actionBar
                if (keyEvent.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    // The action bar's onMenuKeyEvent is looked up by reflection on its runtime
                    // class, for MENU key presses only when the window has feature 8.
                    if (!menuKeyLookupDone) {
                        try {
                            val method = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                            onMenuKeyEventMethod = method
                        } catch (e: NoSuchMethodException) {
                        }
                        menuKeyLookupDone = true
                    }
                    if (onMenuKeyEventMethod != null) {
                        try {
                            // A null or false result, or an access or invocation failure, falls
                            // through to normal window dispatch rather than consuming the key.
                            val handled = onMenuKeyEventMethod!!.invoke(actionBar, keyEvent) as Boolean?
                            if (handled == true) return true
                        } catch (e: IllegalAccessException) {
                        } catch (e: java.lang.reflect.InvocationTargetException) {
                        }
                    }
                }
            }
            // Order matters: the view hierarchy first, then V_2.b on the decor view, and finally
            // KeyEvent.dispatch, which calls the activity's onKeyDown, onKeyUp and related
            // callbacks with the decor view's dispatcher state.
            if (window.superDispatchKeyEvent(keyEvent)) return true
            
            val decorView = window.decorView
            if (app.viewtree.V_2.b(decorView, keyEvent)) return true
            
            // decorView may be null here, and then dispatch runs without a dispatcher state.
            return keyEvent.dispatch(activity, decorView?.keyDispatcherState, activity)
        }

        if (callback is android.app.Dialog) {
            val dialog = callback as android.app.Dialog
            // The dialog's private key listener is read by reflection once, and the field is made
            // accessible once; if the field is missing, this step is skipped on every call.
            if (!onKeyListenerLookupDone) {
                try {
                    onKeyListenerField = android.app.Dialog::class.java.getDeclaredField("mOnKeyListener")
                    onKeyListenerField!!.isAccessible = true
                } catch (e: NoSuchFieldException) {
                }
                onKeyListenerLookupDone = true
            }
            var onKeyListener: android.content.DialogInterface.OnKeyListener? = null
            if (onKeyListenerField != null) {
                try {
                    onKeyListener = onKeyListenerField!!.get(dialog) as android.content.DialogInterface.OnKeyListener?
                } catch (e: IllegalAccessException) {
                }
            }
            // A registered OnKeyListener that returns true consumes the key before the dialog's
            // window sees it.
            if (onKeyListener != null && onKeyListener.onKey(dialog, keyEvent.keyCode, keyEvent)) {
                return true
            }
            // Throws if the dialog has no window; the steps that follow match the Activity path,
            // with the dialog as receiver.
            val window = dialog.window!!
            if (window.superDispatchKeyEvent(keyEvent)) return true
            val decorView = window.decorView
            if (app.viewtree.V_2.b(decorView, keyEvent)) return true
            return keyEvent.dispatch(dialog, decorView?.keyDispatcherState, dialog)
        }

        // Neither an Activity nor a Dialog: the given view is tried with V_2.b first, and then l.
        if (view != null && app.viewtree.V_2.b(view, keyEvent)) {
            return true
        }
        if (l.superDispatchKeyEvent(keyEvent)) {
            return true
        }
        return false
    }

    /**
     * Delivers a key event to unhandled-key listeners on API levels below 28. It returns true when
     * a view is recorded for the event's key code, even if that view is detached or no listener
     * handles the event.
     */
    fun dispatchPendingKeyEvent(view: View, keyEvent: KeyEvent): Boolean {
        val map = app.viewtree.V_2.a
        // On API 28+ nothing is tracked here and the event is reported unhandled.
        if (Build.VERSION.SDK_INT >= 28) {
            return false
        }
        val registeredViews = app.viewtree.U_2.d

        // The per-view record is created lazily with empty fields and stored in the view's tag, so
        // later calls on the same view reuse it.
        var tag = view.getTag(R.id.tag_unhandled_key_event_manager) as app.viewtree.U_2?
            ?: run {
                val t = app.viewtree.U_2()
                t.a = null
                t.b = null
                t.c_3 = null
                view.setTag(R.id.tag_unhandled_key_event_manager, t)
                t
            }

        // The same event is handled only once
        if (tag.c_3?.get() === keyEvent) {
            return false
        }

        // Keeping only a weak reference means the stored event is not held alive; the === check
        // above compares instances, so an equal but separate event goes through.
        tag.c_3 = WeakReference(keyEvent)

        if (tag.b == null) {
            tag.b = SparseArray()
        }

        val sparseArray = tag.b!!
        var listenerRef: WeakReference<View>? = null
        val index = sparseArray.indexOfKey(keyEvent.keyCode)
        
        // On key up the entry for that key code is taken out, so a press and release pair uses it
        // once; other actions look it up without removing it.
        if (keyEvent.action == KeyEvent.ACTION_UP && index >= 0) {
            listenerRef = sparseArray.valueAt(index) as WeakReference<View>?
            sparseArray.removeAt(index)
        }

        if (listenerRef == null) {
            listenerRef = sparseArray.get(keyEvent.keyCode) as WeakReference<View>?
        }

        // A recorded entry whose view has been collected or detached still returns true, and then
        // no listener is called.
        if (listenerRef != null) {
            val listenerView = listenerRef.get()
            if (listenerView != null && listenerView.isAttachedToWindow) {
                val listeners = listenerView.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                if (listeners != null) {
                    // The last added listener is asked first; the first that handles the key ends
                    // the round.
                    for (i in listeners.indices.reversed()) {
                        if ((listeners[i] as ViewCompat.OnUnhandledKeyEventListenerCompat)
                                .onUnhandledKeyEvent(listenerView, keyEvent)) break
                    }
                }
            }
            return true
        }
        return false
    }
}
