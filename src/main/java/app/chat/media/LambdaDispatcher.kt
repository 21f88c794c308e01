/*
 * Builds one Function1 per use site, and invoke runs the branch chosen by caseIndex. Each branch
 * casts arg and captured to its own types, so an index paired with the wrong objects fails with
 * ClassCastException. Branches cover a recorder setting, a DataStore edit that prunes tag sets,
 * SQLDelight parameter binders and row mappers, and several UI callbacks. Side-effect branches
 * return Unit, while the rest return null, a mapped row, a formatted string, a screen state or an
 * offset value.
 */
package app.chat.media

import analytics.AnalyticsScreen
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.viewModelScope
import app.cache.queries.CountPendingQuery
import app.cache.queries.ObservePinnedByChannelQuery
import app.cache.queries.ObserveAllPostsQuery
import app.cache.queries.SelectAllByTypeQuery
import app.cache.queries.SelectAllPostsQuery
import app.cache.queries.SelectByIdempotencyKeyQuery
import app.cache.queries.SelectMatchingPendingTempId
import app.cache.queries.SelectMaxConfirmedMessageId
import app.cache.queries.SelectMessageById
import app.cache.queries.SelectMessagesByChannel
import app.cache.queries.SelectNextRunnableQuery
import app.cache.queries.SelectPendingByIdempotencyKeyQuery
import app.cache.queries.SelectPostById
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement
import app.chat.AdminUsersViewModel
import app.chat.AppLockViewModel
import app.chat.ChatListViewModel
import app.chat.DeletePostCoroutine
import app.chat.FeedViewModel
import app.chat.ui3.ChatListRefreshCoroutine
import app.chat.ui3.ChatListScreenState
import app.log.DebugLogEntry
import app.log.NetworkState
import app.player.support.TagRepository
import app.ui.login.LayoutUtils
import com.midedor.shared.domain.model.Post
import kotlinx.coroutines.launch
import mappers.ChatMapper
import mappers.MessageMapper
import mappers.ReceiptMapper
import scroll.ScrollStateHolder
import util.FieldRow
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * caseIndex and captured are fixed at construction. Any index outside 0 to 26 falls through to the
 * FeedViewModel search branch.
 */
internal class LambdaDispatcher(private val caseIndex: Int, private val captured: Any?) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST", "USELESS_CAST")
    override fun invoke(arg: Any?): Any? = when (caseIndex) {
                // Stores the new Float as maxDuration, then fires onDone so listeners see the
                // changed value.
                0 -> {
        val v = arg as Float
        val self = captured as VideoRecorderController
        self.maxDuration = v
        self.onDone?.invoke()
        Unit
    }
                1 -> {
        val merged = arg as MutablePreferences
        val tags = captured as TagRepository
        var activeCount = 0L
        // Set entries keep only the current tag; entries without it are removed
        merged.asMap().forEach { (key, tagsVal) ->
            if (tagsVal is Set<*>) {
                // The active tag is recomputed from the current time for each Set entry. Example:
                // entries {a,b} and {c} with active tag b become {b} and a removed entry, so
                // activeCount ends at 1.
                val activeTag = tags.activeTagFor(System.currentTimeMillis())
                if (tagsVal.contains(activeTag)) {
                    merged[key as Preferences.Key<Set<String>>] = setOf(activeTag)
                    activeCount++
                } else {
                    merged.remove(key)
                }
            }
        }
        val totalKey = TagRepository.defaultKey
        // The count of kept entries is stored under defaultKey; a zero count removes the key
        // instead of storing 0.
        if (activeCount == 0L) merged.remove(totalKey) else merged[totalKey] = activeCount
        // The edit lambda returns null; the change is carried by the mutations to merged.
        null
    }
                2 -> {
        val binder = arg as SqlPreparedStatement
        // A null captured Long is passed through to bindLong, which accepts a nullable value.
        val using = captured as Long?
        binder.bindLong(0, using)
        Unit
    }
                3 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as CountPendingQuery
        binder.bindString(0, using.queryName)
        Unit
    }
                4 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectAllByTypeQuery
        binder.bindString(0, using.type)
        Unit
    }
                5 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectByIdempotencyKeyQuery
        binder.bindString(0, using.idempotencyKey)
        Unit
    }
                6 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectNextRunnableQuery
        // Both cutoffs are bound in the order their placeholders appear in the query's SQL, index
        // 0 then 1.
        binder.bindLong(0, using.nextRetryBefore)
        binder.bindLong(1, using.startedBefore)
        Unit
    }
                7 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectPendingByIdempotencyKeyQuery
        binder.bindString(0, using.idempotencyKey)
        Unit
    }
                8 -> {
        val cursor = arg as SqlCursor
        val mapper = captured as MessageMapper
        // Columns are read by fixed index, so the mapper depends on the SELECT column order. Every
        // !! turns a NULL in that column into a NullPointerException.
        mapper.mapMessage(
                        id = cursor.getString(0)!!,
                        channelId = cursor.getString(1)!!,
                        senderId = cursor.getString(2),
                        senderName = cursor.getString(3),
                        senderAvatar = cursor.getString(4),
                        senderPublicKey = cursor.getString(5),
                        text = cursor.getString(6)!!,
                        content = cursor.getString(7)!!,
                        contentHash = cursor.getString(8),
                        type = cursor.getString(9)!!,
                        isSystem = cursor.getLong(10)!!,
                        createdAt = cursor.getString(11),
                        editedAt = cursor.getLong(12)!!,
                        isDeleted = cursor.getLong(13)!!,
                        sequenceNumber = cursor.getLong(14)!!
                    )
    }
                9 -> {
        val cursor = arg as SqlCursor
        val mapper = captured as ChatMapper
        // Every column read here uses !!, so a NULL in any of the eight columns throws.
        mapper.mapChat(
                        isGroup = cursor.getLong(0)!!,
                        id = cursor.getString(1)!!,
                        name = cursor.getString(2)!!,
                        avatar = cursor.getString(3)!!,
                        lastMessageContent = cursor.getString(4)!!,
                        lastReadMessageId = cursor.getString(5)!!,
                        lastMessageCreatedAt = cursor.getString(6)!!,
                        updatedAt = cursor.getString(7)!!
                    )
    }
                10 -> {
        val cursor = arg as SqlCursor
        val mapper = captured as ReceiptMapper
        // The column indices 0 to 18 must match the query's SELECT order.
        mapper.mapReceipt(
                        messageId = cursor.getString(0)!!,
                        channelId = cursor.getString(1)!!,
                        senderId = cursor.getString(2),
                        status = cursor.getString(3)!!,
                        localId = cursor.getLong(4)!!,
                        remoteId = cursor.getLong(5)!!,
                        sequenceNumber = cursor.getLong(6)!!,
                        text = cursor.getString(7),
                        content = cursor.getString(8),
                        contentHash = cursor.getString(9),
                        createdAt = cursor.getLong(10)!!,
                        updatedAt = cursor.getLong(11)!!,
                        deliveredAt = cursor.getLong(12)!!,
                        readAt = cursor.getLong(13)!!,
                        localFilePath = cursor.getLong(14)!!,
                        remoteUrl = cursor.getString(15),
                        idempotencyKey = cursor.getString(16),
                        errorMessage = cursor.getString(17),
                        retryCount = cursor.getString(18)!!
                    )
    }
                11 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as ObserveAllPostsQuery
        binder.bindLong(0, using.limit)
        Unit
    }
                12 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as ObservePinnedByChannelQuery
        binder.bindString(0, using.channelId)
        Unit
    }
                13 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectAllPostsQuery
        binder.bindLong(0, using.limit)
        Unit
    }
                14 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectMatchingPendingTempId
        binder.bindString(0, using.channelId)
        binder.bindString(1, using.senderId)
        binder.bindString(2, using.type)
        // type and content are each bound more than once, and the indices 0 to 7 must keep this
        // exact order to match the placeholders.
        binder.bindString(3, using.type)
        binder.bindString(4, using.content)
        binder.bindString(5, using.content)
        binder.bindString(6, using.type)
        binder.bindString(7, using.createdAt)
        Unit
    }
                15 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectMaxConfirmedMessageId
        binder.bindString(0, using.channelId)
        Unit
    }
                16 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectMessageById
        binder.bindString(0, using.id)
        Unit
    }
                17 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectMessagesByChannel
        binder.bindString(0, using.channelId)
        binder.bindLong(1, using.limit)
        Unit
    }
                18 -> {
        val binder = arg as SqlPreparedStatement
        val using = captured as SelectPostById
        binder.bindString(0, using.id)
        Unit
    }
                19 -> {
        val it = arg as KeyboardActionScope
        val ref = captured as FocusManager
        (ref as androidx.compose.ui.focus.b_2).a(8, false, true)
        Unit
    }
                20 -> {
        val enabled = arg as Boolean
        val vm = captured as AppLockViewModel
        // commit writes the preference synchronously before uiState is replaced, so the stored
        // flag and the UI state agree once this returns.
        vm.appLockManager.preferences.edit().putBoolean("biometric_enabled", enabled).commit()
        vm.uiState = vm.uiState.copy(isBiometricEnabled = enabled)
        Unit
    }
                21 -> {
        val entry = arg as DebugLogEntry
        val ex = captured as SimpleDateFormat
        ((ex as DateFormat).format(Date(entry.timestamp))) + " [" + entry.category + "] " + entry.message
    }
                22 -> {
        val post = arg as Post
        val vm = captured as AdminUsersViewModel
        val id = post.id
        // The deletion runs in the view model's scope, so it outlives this callback and is tied to
        // the view model's lifetime.
        vm.viewModelScope.launch(block = DeletePostCoroutine(vm, id, null))
        Unit
    }
                23 -> {
        val viewModel = captured as ChatListViewModel
        val scope = arg as DisposableEffectScope
        val offline = NetworkState.offline
        // Writes global NetworkState fields, so the latest screen to register replaces any earlier
        // onChange handler. A new ChatListScreenState is returned as the effect's result.
        NetworkState.currentScreen = AnalyticsScreen.CHAT_LIST
        NetworkState.onChange = ChatListRefreshCoroutine(viewModel, null)
        ChatListScreenState()
    }
                24 -> {
        val query = arg as String
        val controller = captured as ScrollStateHolder
        // The typed query is forwarded unchanged to the holder's onChange.
        controller.onChange(query)
        Unit
    }
                25 -> {
        val offsetScope = arg as b1.b_2
        val density = captured as b1.b_2
        // The x offset is the rounded value returned by density.U(28), negated, while y is always
        // 0.
        val offsetPx = -LayoutUtils.roundFloatToInt(density.U(28))
        b1.h_2(FieldRow.packIntOffset(offsetPx, 0))
    }
                26 -> {
        val offsetScope = arg as b1.b_2
        val dx = captured as State<*>
        // The State is read when the offset is computed, so the offset follows its current numeric
        // value; y stays 0.
        val offsetPx = LayoutUtils.roundFloatToInt((dx.value as Number).toFloat())
        b1.h_2(FieldRow.packIntOffset(offsetPx, 0))
    }
                else -> {
        val q = arg as String
        val self = captured as FeedViewModel
        // Catch-all branch: the argument is taken as a search query and passed to the feed view
        // model.
        self.search(q)
        Unit
    }
    }
}
