/*
 * Routes every value emitted into a flow to one of thirteen numbered behaviours or a fallback,
 * chosen by kind, with two untyped slots holding the objects that behaviour reads or writes. Each
 * branch casts those slots and the value to fixed types, so a collector built with a kind and
 * mismatched objects fails with a ClassCastException on its first emit. Some branches map database
 * rows into domain models and emit them as one list. Others filter or forward values downstream,
 * or keep interaction lists and counts in step. Kind 1 tears down the session on a forced logout.
 */
package app.auth

import A0.A
import B.d_2
import B.e_2
import B.h_2
import B.i_2
import B.j
import B.l_2
import B.m_2
import B.n_2
import B.o_2
import G0.f_2
import J.d0_2
import J6.Y_2
import N.C_2
import S.e3_2
import W.e0_2
import android.content.Context
import androidx.compose.material.ripple.RippleNode
import app.cache2.AppDatabase
import app.chat.ws.MessageEvent
import app.config.DebugLogFlags
import app.data.MemberRepository
import app.data.MessageRepository
import app.data.SessionStore
import app.db.ChannelRow
import app.db.MemberRow
import app.db.MessageRow
import app.lifecycle.JobManager
import app.log.ChatRepositoryContext
import app.log.DebugLog
import app.log.LogCategory
import app.util.LogUtils
import com.midedor.shared.domain.model.AuthFailureReason
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelPermissions
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import app.chat.ui3.Z_2
import org.koin.core.context.GlobalContext
import t.x_2

/**
 * Flow collector shared by several call sites; [kind] selects what is done with each
 * emitted value, [first] and [second] hold the objects that behaviour works on.
 */
@Suppress("UNCHECKED_CAST")
class AuthEventCollector(
    val first: Any?,
    val kind: Int,
    val second: Any?,
) : FlowCollector<Any?> {

    /**
     * Puts the list in first and the collector in second with kind 13, which reaches the else
     * branch of emit; the argument order is the reverse of the slot order.
     */
    constructor(collector: FlowCollector<Any?>, list: List<*>) : this(list, 13, collector)

    /** Emits [Y_2.START] downstream once, on the first positive count. */
    suspend fun onSubscriptionCount(count: Int) {
        // The flag lives in a shared Ref so it survives across calls, and nothing here resets it,
        // so a count that drops to zero and rises again emits nothing more.
        if (count > 0) {
            val started = first as Ref.BooleanRef
            if (!started.element) {
                started.element = true
                (second as FlowCollector<Any?>).emit(Y_2.START)
            }
        }
    }

    /**
     * Tears down in a fixed order: socket, sync job, local database, media files, then stored and
     * in-memory auth state. It returns early when the reason does not call for logout or the state
     * is not logged in.
     */
    suspend fun handleForcedLogout(reason: AuthFailureReason) {
        val viewModel = first as AuthViewModel
        if (!reason.shouldLogout || !viewModel.state.isLoggedIn) return

        ChatRepositoryContext.track("auth.forced_logout", "warn", mapOf("reason" to reason.toString()))
        if (DebugLogFlags.enabled) DebugLog.log(LogCategory.LIFECYCLE, "logout forced reason=$reason")

        // Stop the socket job and reset it.
        val socket = viewModel.webSocketManager
        // The reconnect job is cancelled and the backoff zeroed before close; close is launched in
        // the socket's own scope, so this method does not wait for it to finish.
        socket.reconnectJob?.cancel()
        socket.backoffMillis = 0L
        socket.scope.launch { socket.close() }

        // Cancel the sync job.
        runCatching {
            // Each cleanup step is wrapped in runCatching so that a missing Koin binding or a
            // failing step does not stop the later steps; this step drops its failure silently,
            // unlike the two below.
            val syncer = GlobalContext.get().get<JobManager>().syncer
            syncer.syncJob?.cancel()
            syncer.syncJob = null
        }

        // Wipe the database.
        runCatching {
            val database = GlobalContext.get().get<AppDatabase>()
            val queries = database.queries
            val db = database.db
            // Only clearChannels runs inside the transaction.
            db.transaction { queries.clearChannels() }
        }.onFailure { t -> LogUtils.warn("forced-logout DB wipe failed: ", t.message, "AuthViewModel") }

        // Wipe stored media.
        runCatching {
            val ctx = GlobalContext.get().get<Context>()
            // File deletion runs on the IO dispatcher, and this method suspends until it returns.
            withContext(Dispatchers.IO) { ForcedLogoutMediaWipe.wipe(ctx) }
        }.onFailure { t -> LogUtils.warn("forced-logout media wipe failed: ", t.message, "AuthViewModel") }

        // Clear auth state.
        viewModel.authPreferences.prefs.edit().remove("has_ever_logged_in").remove("last_login_identifier").apply()
        // The preference removals are written with apply, asynchronously, while the in-memory
        // values are reset at once.
        viewModel.hasEverLoggedIn.value = false
        viewModel.lastLoginIdentifier.value = ""
        // The UI state is replaced last, after all storage has been cleared.
        viewModel.setState(AuthUiState())
    }

    /**
     * The else branch serves kind 13 from the secondary constructor and also any other unmatched
     * kind.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // Tracks whether any focus is held.
                val interaction = value as j
                // d_2 values are added, and e_2 values remove the value held in their a field, so
                // the list keeps only d_2 entries not yet matched; e0_2 gets true while any
                // remain.
                val interactions = first as MutableList<Any?>
                if (interaction is d_2) {
                    interactions.add(interaction)
                } else if (interaction is e_2) {
                    interactions.remove(interaction.a)
                }
                (second as e0_2).value = !interactions.isEmpty()
            }
            1 -> handleForcedLogout(value as AuthFailureReason)
            2 -> {
                val interaction = value as j
                val interactions = first as x_2
                // h_2, d_2 and m_2 values are passed to a on x_2, while i_2, e_2, n_2 and l_2 pass
                // their a field to c; other values change nothing but still trigger the recount
                // below.
                if (interaction is h_2 || interaction is d_2 || interaction is m_2) {
                    interactions.a(interaction)
                } else if (interaction is i_2) {
                    interactions.c(interaction.a)
                } else if (interaction is e_2) {
                    interactions.c(interaction.a)
                } else if (interaction is n_2) {
                    interactions.c(interaction.a)
                } else if (interaction is l_2) {
                    interactions.c(interaction.a)
                }
                // Combine the active interactions into a bit set.
                val content = interactions.a
                val size = interactions.b
                var flags = 0
                val target = second as d0_2
                // Walks the first b slots of a and ORs one bit per type: d_2 sets 1, h_2 sets 2
                // and m_2 sets 4, so one h_2 plus one m_2 gives 6; other types add no bit.
                for (index in 0 until size) {
                    when (content[index] as j) {
                        is h_2 -> flags = flags or 2
                        is d_2 -> flags = flags or 1
                        is m_2 -> flags = flags or 4
                        else -> {}
                    }
                }
                target.a.k(flags)
            }
            3 -> {
                // Remembers the failure of the downstream collector before rethrowing it.
                try {
                    (first as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    (second as Ref.ObjectRef<Throwable?>).element = e
                    // Each catch overwrites element, so only the latest failure is kept, and
                    // rethrowing lets errors and cancellation keep propagating.
                    throw e
                }
            }
            // Non-Int numbers are truncated by toInt before the positive check.
            4 -> onSubscriptionCount((value as Number).toInt())
            5 -> {
                val downstream = first as FlowCollector<Any?>
                val rows = value as List<MessageRow>
                val repository = second as MessageRepository
                // The user id is read from the session preferences on the first batch and cached
                // on the repository; if no user_id is stored it stays null and the lookup repeats
                // on the next batch.
                if (repository.currentUserId == null) {
                    repository.currentUserId =
                        (repository.session as SessionStore).prefs().getString("user_id", null)
                }
                // An empty row list still produces one emission, an empty list.
                downstream.emit(rows.map { repository.mapper.toMessage(it) })
            }
            // Matching uses equals on channelId; events of other channels are dropped with no
            // signal.
            6 -> {
                // Passes on only events of the given channel.
                if ((value as MessageEvent).channelId == second as String) {
                    (first as FlowCollector<Any?>).emit(value)
                }
            }
            // Maps each member row through the repository and emits the results as one list.
            7 -> {
                val rows = value as List<MemberRow>
                val repository = second as MemberRepository
                (first as FlowCollector<Any?>).emit(rows.map { repository.toMember(it) })
            }
            8 -> {
                val rows = value as List<ChannelRow>
                val channels = rows.map { row ->
                    var lastMessage: Message? = null
                    // A preview message is built only when the row has lastMessageText; otherwise
                    // the channel gets a null last message.
                    val lastMessageText = row.lastMessageText
                    if (lastMessageText != null) {
                        // A missing or unparseable lastMessageAt becomes Instant.DISTANT_PAST,
                        // which compares earlier than any real timestamp, instead of failing the
                        // whole mapping.
                        val sentAt = row.lastMessageAt?.let {
                            try {
                                Instant.parse(it)
                            } catch (e: Exception) {
                                Instant.DISTANT_PAST
                            }
                        } ?: Instant.DISTANT_PAST
                        // The preview id is "preview_" plus the row id, giving "preview_42" for
                        // row 42; the third argument is left empty and a missing sender becomes an
                        // empty string.
                        lastMessage = Message(
                            "preview_" + row.id,
                            row.id,
                            "",
                            row.lastMessageSender ?: "",
                            content = lastMessageText,
                            type = MessageType.TEXT,
                            createdAt = sentAt,
                        )
                    }
                    val type = ChannelType.fromString(row.type)
                    // Flags are stored as Long and only exactly 1 reads as true, so 0 or any other
                    // value reads as false; isMuted follows the same rule.
                    val permissions = ChannelPermissions(
                        row.canRead == 1L,
                        row.canWrite == 1L,
                        row.canManage == 1L,
                        row.canInvite == 1L,
                    )
                    // Counts are narrowed from Long with toInt, which wraps values above
                    // Int.MAX_VALUE.
                    Channel(
                        row.id,
                        row.name,
                        row.description,
                        type,
                        row.unreadCount.toInt(),
                        row.memberCount.toInt(),
                        row.mentionCount.toInt(),
                        lastMessage,
                        permissions,
                        row.isMuted == 1L,
                        row.avatarUrl,
                        row.topic,
                        row.updatedAt,
                    )
                }
                (first as FlowCollector<Any?>).emit(channels)
            }
            9 -> {
                // Launches C_2 in the scope from second only when Z_2.o holds for both the current
                // and the new value and o0.c_2.e differs between them; otherwise the new value
                // goes straight to f.
                val target = (value as o0.c_2).a
                val animatable = first as w.c_2
                if (Z_2.o((animatable.d() as o0.c_2).a) && Z_2.o(target) &&
                    o0.c_2.e((animatable.d() as o0.c_2).a) != o0.c_2.e(target)
                ) {
                    (second as CoroutineScope).launch(
                        block = C_2(animatable, target, null) as suspend CoroutineScope.() -> Unit
                    )
                } else {
                    animatable.f(o0.c_2(target))
                }
            }
            10 -> {
                val interaction = value as j
                // m_2 values get a host from the container, pass it the node's size, radius, color
                // and alpha through b, and store it in w; n_2 and l_2 call d on the stored host if
                // one exists; other values go to p with the scope.
                val node = first as R.a_2
                if (interaction is m_2) {
                    var container = node.v
                    if (container == null) {
                        container = R.z_2.a(node.u)
                        // Storing the container on the node lets later m_2 values reuse it.
                        node.v = container
                    }
                    val host = container!!.a(node)
                    val size = node.y
                    val radius = node.z
                    val color = (node.s.value as p0.t_2).a
                    val alpha = (node.t.value as R.h_2).d
                    host.b(interaction, node.q, size, radius, color, alpha, node.A)
                    node.w.value = host
                } else if (interaction is n_2) {
                    (node.w.value as R.t_2?)?.d()
                } else if (interaction is l_2) {
                    (node.w.value as R.t_2?)?.d()
                } else {
                    node.p.b(interaction, second as CoroutineScope)
                }
            }
            11 -> {
                val interaction = value as j
                // o_2 values go to x0 when v_3 is set and to w.a otherwise; any other value goes
                // to a layer built on first use from p and r, and f_2.n runs only when that layer
                // is created.
                val node = first as RippleNode
                if (interaction is o_2) {
                    if (node.v_3) {
                        node.x0(interaction)
                    } else {
                        node.w.a(interaction)
                    }
                } else {
                    var layer = node.s
                    if (layer == null) {
                        layer = A(node.p, node.r)
                        f_2.n(node)
                        node.s = layer
                    }
                    layer.b(interaction, second as CoroutineScope)
                }
            }
            12 -> {
                // Counts open presses and updates the node when the pressed state flips.
                val interaction = value as j
                // More n_2 or l_2 than m_2 values drive the count below zero, which still reads as
                // not pressed; two m_2 followed by one n_2 leaves it pressed.
                val pressCount = first as Ref.IntRef
                if (interaction is m_2) {
                    pressCount.element++
                } else if (interaction is n_2) {
                    pressCount.element--
                } else if (interaction is l_2) {
                    pressCount.element--
                }
                val pressed = pressCount.element > 0
                val node = second as e3_2
                if (node.q != pressed) {
                    node.q = pressed
                    f_2.t(node).D()
                }
            }
            else -> {
                // Passes on a count once it reaches the size of the list.
                if ((value as Number).toInt() >= (first as List<*>).size) {
                    (second as FlowCollector<Any?>).emit(value)
                }
            }
        }
    }
}
