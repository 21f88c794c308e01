/*
 * Runs one of six actions, chosen by kind: 0 to 4 each have their own branch, and every other
 * value falls to the last one. Each branch casts target and payload to the types it expects, so a
 * kind that does not match them throws ClassCastException inside run. The key is passed on as an
 * int argument, except in kind 1, where it is used to look up manager.a.
 */
package app.dispatch2

import android.content.Intent
import android.content.IntentSender
import android.util.Pair
import f2.W_2
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

// Posted task whose behaviour is picked by kind; target, key and payload are read per kind.
public class DispatchRunnable(
    private val target: Any?,
    private val key: Int,
    private val payload: Any?,
    private val kind: Int
) : Runnable {
    /**
     * This builds the same object but takes payload before key, so callers can pass either order,
     * since the two signatures differ in parameter types.
     */
    public constructor(target: Any?, payload: Any?, key: Int, kind: Int) : this(target, key, payload, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val registry = target as CopyOnWriteArraySet<Y1.s>
                // CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed
                // during this loop do not affect it. Listeners whose d is true are skipped.
                registry.forEach { listener ->
                    if (!listener.d) {
                        // A key of -1 skips only the call to listener.b.a; c is still set and the
                        // payload is still invoked.
                        if (key != -1) {
                            listener.b.a(key)
                        }
                        listener.c = true
                        val updatedJson = payload as Y1.q_2
                        updatedJson.invoke(listener.a)
                    }
                }
            }
            1 -> {
                val manager = target as c.m_2
                val response = (payload as a0.e_2).o
                val requestId = manager.a[key] as String?
                if (requestId != null) {
                    val result = manager.e[requestId] as f.d_2?
                    if (result?.a != null) {
                        val callback = result.a
                        // The callback runs only if requestId was still in manager.d, so a second
                        // dispatch for the same id does not call it again.
                        if (manager.d.remove(requestId)) {
                            callback.b(response)
                        }
                    } else {
                        // No registered callback: keep the result until one is registered.
                        manager.g.remove(requestId)
                        manager.f_3[requestId] = response
                    }
                }
            }
            2 -> {
                val manager = target as c.m_2
                manager.a(
                    key,
                    0,
                    Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", payload as IntentSender.SendIntentException)
                )
            }
            3 -> {
                val handlerWrapper = target as e3.a_2
                handlerWrapper.b.f(key, payload as Serializable)
            }
            4 -> {
                val messageViewModel = (target as V0.j).q as W_2
                val pair = payload as Pair<Int, m2.z_2>
                messageViewModel.h.K(pair.first, pair.second, key)
            }
            else -> {
                val callback = target as i2.l_2
                (payload as i2.m_2).K(callback.a, callback.b, key)
            }
        }
    }
}
