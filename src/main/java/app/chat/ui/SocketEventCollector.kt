/*
 * Collects flow values in four modes that share four untyped fields whose meaning depends on the
 * mode. Mode 0 reacts to a Boolean: when it is true and stateHolder's b() holds, it calls Y_2.m
 * with the chat data, and otherwise Y_2.i; ConnectionCollectJob uses it this way. Mode 1 keeps the
 * latest child job in an ObjectRef, cancelling and joining the old one before launching the next.
 * Mode 2 handles socket events, raising in-app notifications and logging out on AuthFailed. The
 * last mode keeps three counters and pushes changed activity flags to an x.E_2.
 */
package app.chat.ui

import J.Y_2
import J.c0_2
import android.content.Context
import app.property.ScreenHelpers
import auth.AuthManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import app.log.DebugLog
import app.log.LogCategory
import app.log.RequestStats
import app.notification.InAppNotification
import websocket.AuthFailed
import websocket.Connected
import websocket.Disconnected
import app.chat.ws.NewMessage
import websocket.Reconnecting
import websocket.SocketEvent

class SocketEventCollector(
    @JvmField val stateHolder: Any?,
    @JvmField val helper: Any?,
    @JvmField val context: Any?,
    @JvmField val sink: Any?,
    @JvmField val mode: Int,
) : FlowCollector<Any?> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val connected = value as Boolean
                val chatState = stateHolder as c0_2
                // A false value, or a false b() on the chat state, ends in Y_2.i for that state.
                if (connected && chatState.b()) {
                    val chatList = context as N.M_2
                    val current = chatList.l()
                    val mapping = chatList.b
                    Y_2.m(
                        helper as V0.A,
                        chatState,
                        current,
                        sink as V0.m_2,
                        mapping,
                    )
                } else {
                    Y_2.i(chatState)
                }
            }
            1 -> {
                // cancels the previous child job and waits for it before launching the next one
                val previousJob = (stateHolder as Ref.ObjectRef<Any?>).element as Job?
                if (previousJob != null) {
                    // On the first emission element is null, so the new job is launched right
                    // away.
                    previousJob.cancel(A0.B_2("Child of the scoped flow was cancelled", 1))
                    previousJob.join()
                }
                val jobRef = stateHolder as Ref.ObjectRef<Any?>
                val start = G6.y_2.UNDISPATCHED
                val downstream = sink as FlowCollector<*>
                val transform = context as K6.n_2
                val block = K6.k_2(transform, downstream, value, null)
                // The new job replaces element, so the next emission cancels this one.
                jobRef.element = G6.A.r(helper as CoroutineScope, null, start, block, 1)
            }
            2 -> {
                val e = value as SocketEvent
                // Logging covers only three event kinds, and every event is still handled below
                // whether or not logging is on.
                if (ScreenHelpers.debugLogging) {
                    when (e) {
                        is Connected -> DebugLog.log(LogCategory.WEBSOCKET, "connected")
                        is Disconnected -> DebugLog.log(LogCategory.WEBSOCKET, "disconnected")
                        is Reconnecting -> DebugLog.log(
                            LogCategory.WEBSOCKET,
                            "reconnecting (attempt #${RequestStats.reconnectAttempt.get()})",
                        )
                        else -> {}
                    }
                }
                when (e) {
                    is NewMessage -> {
                        val msg = e.message
                        val viewer = stateHolder as W.b1_2

                        // A notification is raised only for messages whose chatId differs from the
                        // value held in stateHolder; messages for that chat produce nothing.
                        if (msg.chatId != viewer.value) {
                            val content2 = when (msg.type) {
                                "text" -> {
                                    val text = msg.text
                                    // Text messages pass their text through E6.l_2.F1 with 80, and
                                    // a null text becomes an empty string. Other types get a fixed
                                    // label, with a generic label for unknown types.
                                    if (text != null) E6.l_2.F1(80, text) else ""
                                }
                                "image" -> "Фото"
                                "video" -> "Видео-кружочек"
                                "voice" -> "Голосовое сообщение"
                                "file" -> "Файл"
                                else -> "Медиа"
                            }

                            (sink as W.e0_2).value = InAppNotification(
                                chatId = msg.chatId,
                                senderName = msg.sender?.name ?: "Unknown",
                                text = content2,
                            )
                        }
                    }
                    is AuthFailed -> {
                        // helper serves as the AuthManager and context as the Android Context, and
                        // the logout reason is ws_auth_failed.
                        val auth = helper as AuthManager
                        val app = context as Context
                        auth.logout(app, "ws_auth_failed")
                    }
                    else -> {}
                }
            }
            else -> {
                val state = value as B.j
                val foregroundActivities = context as Ref.IntRef
                val pushActive = helper as Ref.IntRef
                val prefetchUiActive = stateHolder as Ref.IntRef

                // Each event moves one counter by one. B.n_2 and B.l_2 both decrement the same
                // counter, and any other B.j type changes nothing.
                when (state) {
                    is B.m_2 -> prefetchUiActive.element++
                    is B.n_2 -> prefetchUiActive.element--
                    is B.l_2 -> prefetchUiActive.element--
                    is B.h_2 -> pushActive.element++
                    is B.i_2 -> pushActive.element--
                    is B.d_2 -> foregroundActivities.element++
                    is B.e_2 -> foregroundActivities.element--
                }

                // A flag is active only while its counter is above zero. Counters are not clamped,
                // so after an unmatched decrement to -1, one increment only brings it back to 0
                // and the flag stays off.
                val fetchActive = prefetchUiActive.element > 0
                val pushActiveBool = pushActive.element > 0
                val foregroundActive = foregroundActivities.element > 0

                val flow = sink as x.E_2
                var changed = false

                // Each flag is written only when it differs, and G0.f_2.n runs at most once per
                // emission however many flags changed. For example, a counter going from 1 to 0
                // while p was true sets p to false and triggers one call.
                if (flow.p != fetchActive) {
                    flow.p = fetchActive
                    changed = true
                }
                if (flow.q != pushActiveBool) {
                    flow.q = pushActiveBool
                    changed = true
                }
                if (flow.r != foregroundActive) {
                    flow.r = foregroundActive
                    changed = true
                }
                if (changed) {
                    G0.f_2.n(flow)
                }
            }
        }
    }
}
