/*
 * One Function1 class stands in for many unrelated UI, cache and media callbacks. The
 * constructor's caseIndex picks which branch runs on each invoke, and captured and capturedArg
 * hold that branch's two bound values. The single call argument arg carries the per-event input,
 * such as a typed digit, a Uri, a draw scope or a lazy-list scope. Each branch casts these slots
 * to the types it expects, does its work, and returns Unit, null, a disposable handle or an opened
 * media result. Any index without its own branch falls through to the lifecycle-observer branch at
 * the end.
 */
package app.ui.handlers

import app.admin.UserListItemContent
import app.cache.MessageRepository
import app.cache.queries.CacheQueries
import app.cache.queries.JobQueries
import app.cache.queries.QueryLambda
import app.cache.queries.TableListenerEmitter
import app.callbacks.KeyedDisposable
import app.chat.AdminPostsUiState
import app.chat.AdminUsersUiState
import app.chat.AdminUsersViewModel
import app.chat.AppLockViewModel
import app.chat.ChatListViewModel
import app.chat.ChatViewModel
import app.chat.LifecycleViewModel
import app.chat.LockMode
import app.chat.ModerationUiState
import app.chat.ModerationViewModel
import app.chat.ProfileViewModel
import app.chat.UpdateUserRoleCoroutine
import app.chat.UploadAvatar
import app.chat.UserLoadTask
import app.chat.compose.EventSink
import app.chat.media.ImageUploadTask
import app.chat.lists.CategoryHeaderContent
import app.chat.lists.IndexedItemContent
import app.chat.lists.IndexedKeyMapper
import app.chat.lists.ModerationSingletons
import app.chat.messages.ReaderItemContent
import app.chat2.BeginEdit
import app.effects.DisposeCallback
import app.events.ClickCallback
import app.geometry.Point
import app.geometry.Sizes
import app.graphics.CanvasScope
import app.hash.PinHasher
import app.jobs.JobsQueryListener
import app.layout.MeasuredNode
import app.lazylist.LazyListIntervalScope
import app.lists.IndexedContentType
import app.log.LogCategory
import app.math.KeyLambda
import app.math.Offsets
import app.media.ResigningDataSource
import app.media.source.MediaRequest
import app.media.source.MediaSource
import app.media.source.TransferObserver
import app.media.urls.UrlResolver
import app.observers.ObserverDisposable
import app.offlinecache.ui.DebugLogsContent
import app.persistent.ComposableLambda
import app.prefs.MutablePrefs
import app.registry.KeyRegistry
import app.settings.SettingsRepository
import app.setup.CoroutineLauncher
import app.state.MutableState
import app.state.ReadableState
import app.sync.OwnedWaiter
import app.sync.OwnerLock
import app.text.EditorValue
import app.ui.color.ColorDefaults
import app.ui.lambdas.SelectorLambda
import app.ui.screens.AppColors
import app.ui.screens.Palette
import app.ui.screens.ThemeSettings

import android.content.Context
import android.net.Uri

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.m_2
import androidx.lifecycle.viewModelScope

import com.midedor.app.MainActivity
import com.midedor.shared.domain.model.Message

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * The casts in each branch are unchecked against caseIndex, so a value built with one index but
 * the captured types of another fails with a ClassCastException when it is invoked, not when it is
 * constructed.
 */
public final class CaseDispatchFunction(val captured: Any?, val caseIndex: Int, val capturedArg: Any?) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        // Cases 0 to 28 each have their own branch; every other index, negative ones included,
        // takes the else branch.
        when (this.caseIndex) {
                    0 -> {
                        (captured as HandlerDispatcher).handler.removeCallbacks(capturedArg as Runnable)
                        return Unit
                    }
                    1 -> {
                        val prefs = arg as MutablePrefs
                        val repository = captured as SettingsRepository
                        val value = capturedArg as String
                        // The value goes into the mutable prefs under the repository key first,
                        // and then the same prefs and value are passed to the repository. Unlike
                        // most branches, this one returns null rather than Unit.
                        prefs.put(SettingsRepository.KEY, value)
                        repository.storeValue(prefs, value)
                        return null
                    }
                    2 -> {
                        val jobs = captured as JobQueries
                        val cache = capturedArg as CacheQueries
                        // Each DELETE is followed by notifyQueries with the same identifier, so
                        // listeners on that table are told right after its rows go. The tables are
                        // cleared one by one in this fixed order, and channels are cleared between
                        // cached messages and cached permissions.
                        jobs.driver.execute(-762882409, "DELETE FROM jobs", 0)
                        jobs.notifyQueries(-762882409, JobsQueryListener(27))
                        cache.driver.execute(872073055, "DELETE FROM cached_posts", 0)
                        cache.notifyQueries(872073055, TableListenerEmitter(12))
                        cache.driver.execute(-516139390, "DELETE FROM cached_messages", 0)
                        cache.notifyQueries(-516139390, TableListenerEmitter(17))
                        cache.clearChannels()
                        cache.driver.execute(762537744, "DELETE FROM cached_permissions", 0)
                        cache.notifyQueries(762537744, TableListenerEmitter(21))
                        cache.driver.execute(1346682598, "DELETE FROM cached_media_blobs", 0)
                        cache.notifyQueries(1346682598, TableListenerEmitter(20))
                        cache.driver.execute(1432043930, "DELETE FROM cached_profile", 0)
                        cache.notifyQueries(1432043930, TableListenerEmitter(18))
                        cache.driver.execute(1562235599, "DELETE FROM auth_tokens", 0)
                        cache.notifyQueries(1562235599, TableListenerEmitter(25))
                        return Unit
                    }
                    3 -> {
                        val repository = captured as MessageRepository
                        val message = capturedArg as Message
                        val cache = repository.cache
                        // The cached message is removed first and the passed message is inserted
                        // after it, so the cache ends up holding the version given here.
                        cache.deleteMessage(message)
                        cache.insertMessage(message)
                        return Unit
                    }
                    4 -> {
                        val newPref = arg as ThemeSettings
                        val themePreference = captured as MutableState<ThemeSettings>
                        val activity = capturedArg as MainActivity
                        // The in-memory theme state is updated before the preference write, so the
                        // UI switches at once. apply() writes the enum name to SharedPreferences
                        // in the background.
                        themePreference.setValue(newPref)
                        activity.getSharedPreferences("calm_speech_prefs", 0).edit().putString("theme_preference", newPref.name).apply()
                        return Unit
                    }
                    5 -> {
                        (captured as OwnerLock).unlock((capturedArg as OwnedWaiter).owner)
                        return Unit
                    }
                    6 -> {
                        (captured as Function0<*>).invoke()
                        // The first function runs at once as setup, and the second is wrapped in
                        // the returned DisposeCallback so it can run later as teardown.
                        return DisposeCallback(6, capturedArg as Function0<*>)
                    }
                    7 -> {
                        val digit = arg as String
                        val appLockViewModel = captured as AppLockViewModel
                        val currentPin = capturedArg as MutableState<String>
                        // Digits are appended only while the entry is shorter than four
                        // characters, so extra presses after a full PIN have no effect. For
                        // example, "12" plus "3" gives "123", and then "4" gives "1234", which
                        // triggers the check below.
                        if (currentPin.getValue().length < 4) {
                            currentPin.setValue(currentPin.getValue() + digit)
                            if (currentPin.getValue().length == 4) {
                                val pin = currentPin.getValue()
                                // 0: no PIN entry in progress, 1: first entry, 2: confirmation
                                when (appLockViewModel.uiState().lockMode.ordinal) {
                                    0 -> {}
                                    1 -> {
                                        // The first four-digit entry is stored in setupFirstPin,
                                        // and the mode moves to confirmation with any old error
                                        // cleared.
                                        appLockViewModel.setUiState(appLockViewModel.uiState().copy(lockMode = LockMode.CONFIRM_PIN, setupFirstPin = pin, errorMessage = null))
                                    }
                                    2 -> {
                                        if (pin == appLockViewModel.uiState().setupFirstPin) {
                                            val pinHasher = appLockViewModel.pinHasher
                                            // A fresh 16-byte salt from SecureRandom is drawn for
                                            // each confirmed PIN. Its text form, built by joining
                                            // the mapped bytes, is saved next to the hash so the
                                            // same salt can be used again.
                                            val salt = ByteArray(16)
                                            SecureRandom().nextBytes(salt)
                                            val saltText = salt.joinToString("", transform = SelectorLambda(27) as (Byte) -> CharSequence)
                                            val pinHash = PinHasher.hash(pin, salt)
                                            // commit() writes the salt and hash to
                                            // SharedPreferences synchronously, before the UI state
                                            // marks the PIN as enabled and leaves setup.
                                            pinHasher.prefs.edit().putString("pin_salt", saltText).putString("pin_hash", pinHash).commit()
                                            appLockViewModel.setUiState(appLockViewModel.uiState().copy(isPinEnabled = true, isSettingUp = false, lockMode = LockMode.NONE, setupFirstPin = "", errorMessage = null))
                                        } else {
                                            // On a mismatch, the stored first PIN is dropped and
                                            // the mode goes back to ENTER_PIN with an error
                                            // message, so the user has to start the pair again.
                                            appLockViewModel.setUiState(appLockViewModel.uiState().copy(lockMode = LockMode.ENTER_PIN, setupFirstPin = "", errorMessage = "PIN-коды не совпадают"))
                                        }
                                    }
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                // The typed PIN is cleared after every four-digit entry, whichever
                                // mode handled it, mode 0 included.
                                currentPin.setValue("")
                            }
                        }
                        return Unit
                    }
                    8 -> {
                        val drawScope = arg as CanvasScope
                        val blobOffset1 = captured as ReadableState<Float>
                        val blobOffset2 = capturedArg as ReadableState<Float>
                        // Three translucent circles are drawn relative to the canvas size. The
                        // first two move with opposite signs of their offsets, so a growing offset
                        // pushes them further off their corners.
                        val circleColor = ColorDefaults.withAlpha(Palette.primary, 0.08F)
                        val blob1Radius = 180.0F
                        // For example, with a width of 400 and blobOffset1 at 10, the center is at
                        // (370, -30), so most of the 180-radius circle sits past the top-right
                        // edge.
                        val blob1Center = Offsets.pack(Sizes.width(drawScope.size()) - 40.0F + blobOffset1.getValue(), -20.0F - blobOffset1.getValue())
                        CanvasScope.drawCircle(drawScope, circleColor, blob1Radius, blob1Center, null, 120)
                        val blob2Color = ColorDefaults.withAlpha(Palette.secondary, 0.08F)
                        val blob2Radius = 130.0F
                        // This center sits left of the bottom-left corner. With a height of 800
                        // and blobOffset2 at 5, it is at (-35, 825).
                        val blob2Center = Offsets.pack(-30.0F - blobOffset2.getValue(), Sizes.height(drawScope.size()) + 20.0F + blobOffset2.getValue())
                        CanvasScope.drawCircle(drawScope, blob2Color, blob2Radius, blob2Center, null, 120)
                        val blob3Color = ColorDefaults.withAlpha(Palette.tertiary, 0.06F)
                        val blob3Radius = 100.0F
                        // The third circle is fixed 20 px past the right edge. Vertically it
                        // starts at 55% of the height and moves with the first offset, so with a
                        // height of 800 and an offset of 10 its y is 450.
                        val blob3Center = Offsets.pack(Sizes.width(drawScope.size()) + 20.0F, Sizes.height(drawScope.size()) * 0.55F + blobOffset1.getValue())
                        CanvasScope.drawCircle(drawScope, blob3Color, blob3Radius, blob3Center, null, 120)
                        return Unit
                    }
                    9 -> {
                        val scope = arg as LazyListIntervalScope
                        val uiState = captured as ModerationUiState
                        val moderationViewModel = capturedArg as ModerationViewModel
                        // The list is built in a fixed order: one header item, one row per report,
                        // then one footer item.
                        LazyListIntervalScope.addItem(scope, ModerationSingletons.header)
                        val keySelector = QueryLambda(13)
                        val reports = uiState.reports
                        // Rows get keys from the selector and a content type per item. Each row's
                        // content receives the full report list, the UI state and the view model.
                        scope.addItemRange(reports.size, IndexedKeyMapper(keySelector, reports, 0), IndexedContentType(3, reports), ComposableLambda(true, -632812321, IndexedItemContent(reports, uiState, moderationViewModel, 0)))
                        LazyListIntervalScope.addItem(scope, ModerationSingletons.footer)
                        return Unit
                    }
                    10 -> {
                        val newName = arg as String
                        val profileViewModel = captured as ProfileViewModel
                        val showEditNameDialog = capturedArg as MutableState<Boolean>
                        // The rename runs as a coroutine in the view model's scope. The dialog is
                        // closed right away, without waiting for that coroutine to finish.
                        CoroutineLauncher.launch(profileViewModel.viewModelScope, null, null, UserLoadTask(profileViewModel, newName, null, null, null), 3)
                        showEditNameDialog.setValue(false)
                        return Unit
                    }
                    11 -> {
                        val uri = arg as Uri?
                        val profileViewModel = captured as ProfileViewModel
                        val context = capturedArg as Context
                        // A null Uri launches nothing; only a real Uri starts an avatar upload
                        // coroutine.
                        if (uri != null) {
                            CoroutineLauncher.launch(profileViewModel.viewModelScope, null, null, UploadAvatar(profileViewModel, context, uri, null), 3)
                        }
                        return Unit
                    }
                    12 -> {
                        val granted = arg as Boolean
                        val appLockViewModel = captured as AppLockViewModel
                        // When granted, the PIN is toggled on and then the extra callback runs.
                        // When refused, the PIN is toggled off and the callback is skipped.
                        if (granted) {
                            appLockViewModel.togglePin(true)
                            (capturedArg as Function0<*>).invoke()
                        } else {
                            appLockViewModel.togglePin(false)
                        }
                        return Unit
                    }
                    13 -> {
                        val resignedUrl = arg as String
                        val dataSpec = captured as MediaRequest
                        val source = capturedArg as ResigningDataSource
                        // The resolved URL replaces only the URI in a copy of the original
                        // request, so the copy keeps the request's other fields.
                        val url = UrlResolver.resolve(resignedUrl)
                        val builder = dataSpec.buildUpon()
                        builder.uri = Uri.parse(url)
                        val request = builder.build()
                        // A fresh upstream source gets the old listeners before it opens the new URL.
                        source.upstream = source.upstreamFactory.invoke() as MediaSource
                        // Every listener registered on the outer source is re-added to the new
                        // upstream, so transfer events keep reaching them after the swap.
                        for (listener in source.transferListeners as ArrayList<TransferObserver>) {
                            source.upstream.addTransferListener(listener)
                        }
                        // The result of open on the new upstream is returned unchanged to the
                        // caller.
                        return source.upstream.open(request)
                    }
                    14 -> {
                        val scope = arg as LazyListIntervalScope
                        val state = captured as AdminPostsUiState
                        val postToDelete = capturedArg as MutableState<*>
                        val keySelector = SelectorLambda(28)
                        val posts = state.posts
                        // One row is added per post, and the row content receives the shared
                        // delete-target state so a row can mark its post for deletion.
                        scope.addItemRange(posts.size, IndexedKeyMapper(keySelector, posts, 1), IndexedContentType(7, posts), ComposableLambda(true, -632812321, IndexedItemContent(posts, state, postToDelete, 1)))
                        return Unit
                    }
                    15 -> {
                        val newRole = arg as String
                        val adminViewModel = captured as AdminUsersViewModel
                        val userId = capturedArg as String
                        // The user id and new role are bound into the coroutine passed to
                        // blockUser, together with a fixed status text.
                        adminViewModel.blockUser("Роль изменена", UpdateUserRoleCoroutine(adminViewModel, userId, newRole, null))
                        return Unit
                    }
                    16 -> {
                        val query = arg as String
                        val adminViewModel = captured as AdminUsersViewModel
                        (capturedArg as MutableState<String>).setValue(query)
                        adminViewModel.setSearchQuery(query)
                        return Unit
                    }
                    17 -> {
                        val scope = arg as LazyListIntervalScope
                        val state = captured as AdminUsersUiState
                        val onUserClick = capturedArg as Function1<*, *>
                        val keySelector = SelectorLambda(29)
                        val users = state.users
                        // Each user row is built with the click callback passed straight through.
                        scope.addItemRange(users.size, IndexedKeyMapper(keySelector, users, 2), IndexedContentType(8, users), ComposableLambda(true, -632812321, UserListItemContent(users, onUserClick as ClickCallback)))
                        return Unit
                    }
                    18 -> {
                        val lifecycleOwner = captured as LifecycleOwner
                        val chatListViewModel = capturedArg as ChatListViewModel
                        // An observer built from the chat list view model is added to the owner's
                        // lifecycle. The returned ObserverDisposable holds the owner and that
                        // observer.
                        val observer = m_2(3, chatListViewModel)
                        lifecycleOwner.lifecycle.addObserver(observer)
                        return ObserverDisposable(lifecycleOwner, observer, 3)
                    }
                    19 -> {
                        val senderId = arg as String
                        val moderationViewModel = captured as ModerationViewModel
                        val blockConfirmUserId = capturedArg as MutableState<String?>
                        // A confirmation target is set only for senders who are not already
                        // blocked; a blocked sender leaves the state as it is.
                        if (!moderationViewModel.uiState().blockedUsers.contains(senderId)) {
                            blockConfirmUserId.setValue(senderId)
                        }
                        return Unit
                    }
                    20 -> {
                        val message = arg as Message
                        val chatViewModel = captured as ChatViewModel
                        val messageText = capturedArg as MutableState<String>
                        val typingController = chatViewModel.typingController
                        (typingController.events as EventSink).send(BeginEdit(message))
                        val content = message.content
                        messageText.setValue(content ?: "")
                        return Unit
                    }
                    21 -> {
                        val node = captured as MeasuredNode
                        // Horizontal position as a fraction of the measured width.
                        val fraction = (Point.x((arg as Point).packed) / (node.measuredSize shr 32).toInt()).coerceIn(0.0F, 1.0F)
                        (capturedArg as Function1<Float, Unit>).invoke(fraction)
                        return Unit
                    }
                    22 -> {
                        // The registry and key are bound into a KeyedDisposable that is returned
                        // without any other work.
                        return KeyedDisposable(captured as KeyRegistry, 8, capturedArg as String)
                    }
                    23 -> {
                        val newValue = arg as EditorValue
                        val onMessageTextChange = captured as Function2<String, Int, Unit>
                        val textFieldValue = capturedArg as MutableState<EditorValue>
                        textFieldValue.setValue(newValue)
                        // The listener receives the plain text and the upper 32 bits of the packed
                        // selection as an Int. The full editor value, annotations included, is
                        // kept in the state.
                        onMessageTextChange.invoke(newValue.annotated.text, (newValue.selection shr 32).toInt())
                        return Unit
                    }
                    24 -> {
                        val uris = arg as List<Uri>
                        val chatViewModel = captured as ChatViewModel
                        val context = capturedArg as Context
                        // A separate upload coroutine is started for each Uri in the media
                        // controller's scope, so an empty list starts none.
                        for (uri in uris) {
                            val mediaController = chatViewModel.mediaController
                            val uploadTask = ImageUploadTask(mediaController, context, uri, null, null, null)
                            CoroutineLauncher.launch(mediaController.scope, null, null, uploadTask, 3)
                        }
                        return Unit
                    }
                    25 -> {
                        val captureSucceeded = arg as Boolean
                        val pendingCameraUri = captured as MutableState<Uri?>
                        val capturedCameraUri = capturedArg as MutableState<Uri?>
                        // The pending Uri is copied into the captured slot only when the capture
                        // succeeded. The pending slot is cleared either way, so a failed capture
                        // leaves no stale Uri behind.
                        if (captureSucceeded) {
                            capturedCameraUri.setValue(pendingCameraUri.getValue())
                        }
                        pendingCameraUri.setValue(null)
                        return Unit
                    }
                    26 -> {
                        val scope = arg as LazyListIntervalScope
                        val readers = captured as List<*>
                        val colors = capturedArg as AppColors
                        // No key selector is passed here, unlike the other lists, and each row
                        // receives the whole reader list and the colors.
                        scope.addItemRange(readers.size, null, IndexedContentType(12, readers), ComposableLambda(true, -632812321, ReaderItemContent(readers, colors, 0)))
                        return Unit
                    }
                    27 -> {
                        val scope = arg as LazyListIntervalScope
                        val colors = captured as AppColors
                        val selectedCategory = capturedArg as MutableState<*>
                        // A category header item comes first and is bound to the selected-category
                        // state. One row per LogCategory entry follows it.
                        LazyListIntervalScope.addItem(scope, ComposableLambda(true, -1873697498, CategoryHeaderContent(1, colors, selectedCategory)))
                        val categories = LogCategory.allEntries
                        val count = categories.entryCount()
                        scope.addItemRange(count, null, IndexedContentType(13, categories), ComposableLambda(true, -632812321, IndexedItemContent(categories, colors, selectedCategory, 2)))
                        return Unit
                    }
                    28 -> {
                        val scope = arg as LazyListIntervalScope
                        val displayEntries = captured as List<*>
                        val isoFmt = capturedArg as SimpleDateFormat
                        val keySelector = KeyLambda(17)
                        // Log rows are keyed by the selector, and each row receives the shared
                        // date formatter along with the entry list.
                        scope.addItemRange(displayEntries.size, IndexedKeyMapper(keySelector, displayEntries, 13), IndexedContentType(14, displayEntries), ComposableLambda(true, -632812321, DebugLogsContent(displayEntries, 1, isoFmt)))
                        return Unit
                    }
                    else -> {
                        // This fallback serves every index not matched above. It adds an observer
                        // built from the lifecycle view model and returns an ObserverDisposable
                        // that holds the owner and observer.
                        val lifecycleOwner = captured as LifecycleOwner
                        val observer = m_2(5, capturedArg as LifecycleViewModel)
                        lifecycleOwner.lifecycle.addObserver(observer)
                        return ObserverDisposable(lifecycleOwner, observer, 6)
                    }
                }
    }
}
