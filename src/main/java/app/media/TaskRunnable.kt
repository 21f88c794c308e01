/*
 * A Runnable whose run dispatches on kind and casts arg1 and arg2 to the types that branch needs,
 * so a mismatched argument throws ClassCastException.
 */
package app.media

import android.content.res.Configuration
import android.net.Uri
import io.sentry.android.core.AppComponentsBreadcrumbsIntegration
import io.sentry.android.replay.capture.BufferCaptureStrategy

/** Runnable that runs one of several deferred tasks, selected by [kind]. */
internal class TaskRunnable(private val arg1: Any?, private val arg2: Any?, private val timeValue: Long, private val kind: Int) : Runnable {

	/**
	 * Same fields as the primary constructor, with timeValue and arg2 passed in swapped order.
	 */
	constructor(arg1: Any?, timeValue: Long, arg2: Any?, kind: Int) : this(arg1, arg2, timeValue, kind)

	override fun run() {
		when (kind) {
			// Runs c2.j over factory.u() and a spec built from url and timeValue, then passes url
			// to E6.l_2.G1. Any exception drops url from pendingKeys.
			0 -> {
				val url = arg1 as String
				val factory = arg2 as Y1.w_2
				try {
					val headers = java.util.Collections.emptyMap<String, String>()
					val uri = Uri.parse(url)
					Y1.c_2.p(uri, "The uri must be set.")
					val dataSpec = b2.n_2(uri, 0L, 1, null, headers, 0L, timeValue, null, 0, null)
					c2.j(factory.u(), dataSpec).a()
					E6.l_2.G1(40, url)
				} catch (e: Exception) {
					VideoCacheManager.pendingKeys.remove(url)
					e.message
				}
			}
			1 -> AppComponentsBreadcrumbsIntegration.a(arg1 as AppComponentsBreadcrumbsIntegration, timeValue, arg2 as Configuration)
			2 -> BufferCaptureStrategy.a(arg1 as BufferCaptureStrategy, arg2 as Function2<Any?, Any?, Unit>, timeValue)
			else -> {
				val host = arg1 as h2.q_2
				val exoPlayer = host.b.o
				val collector = exoPlayer.s
				val eventTime = collector.Q()
				collector.R(eventTime, 26, A3.l_2(eventTime, arg2, timeValue))
				if (exoPlayer.Q == arg2) {
					exoPlayer.m.e(26, coil.a_2(6))
				}
			}
		}
	}
}
