/*
 * Counts Coil image requests in flight and records gate, success, failure and byte totals in
 * RequestStats, logging starts, successes and failures to DebugLog. Every callback returns at once
 * while ScreenHelpers.enabled is false. A start raises the shared counter, while cancel, success
 * and error lower it without going below zero. Start, success and error also raise the peak gauge.
 */
package app.log

import app.property.ScreenHelpers
import coil.EventListener
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Coil [EventListener] for FAIL/OK reporting to [DebugLog] + gate tracking
 * in [RequestStats].
 *
 * Active only when [ScreenHelpers.enabled] is true.
 */
public object ImageEventListener : EventListener {

    /**
     * There is only one counter, shared by every request because the listener is a singleton, and
     * mediaGateOpen is set to it after each change.
     */
    private val inFlight = AtomicInteger(0)

    override fun onStart(request: ImageRequest) {
        if (!ScreenHelpers.enabled) return
        val active = inFlight.incrementAndGet()
        RequestStats.mediaGateOpen.set(active)
        // Keeps the peak, so with 2 active and a recorded max of 5 the max stays 5.
        RequestStats.mediaGateTotal.updateAndGet { max(it, active) }
        DebugLog.log(
            category = LogCategory.MEDIA,
            message = "media.gate active=$active max=${RequestStats.mediaGateTotal.get()} source=coil",
        )
    }

    override fun onCancel(request: ImageRequest) {
        if (!ScreenHelpers.enabled) return
        // A cancel lowers the open gauge but logs nothing and leaves the peak alone.
        val active = inFlight.updateAndGet { cur -> (cur - 1).coerceAtLeast(0) }
        RequestStats.mediaGateOpen.set(active)
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        if (!ScreenHelpers.enabled) return
        // Atomic decrement that clamps at 0.
        val active = inFlight.updateAndGet { cur -> (cur - 1).coerceAtLeast(0) }.coerceAtLeast(0)
        RequestStats.mediaGateOpen.set(active)
        RequestStats.mediaGateTotal.updateAndGet { max(it, active) }
        RequestStats.imageOk.incrementAndGet()
        val data = request.data
        val label = data.toString().substringBefore('?').let { url ->
            val last = url.substringAfterLast('/')
            last.substringAfter('/', missingDelimiterValue = last).ifEmpty { url }
        }
        // Estimated decoded size at 4 bytes per pixel.
        val bytes = result.drawable.intrinsicWidth.toLong() * result.drawable.intrinsicHeight * 4L
        // For a 1000×800 drawable, 1000×800×4 = 3,200,000 bytes, which is at least 1,048,576, so
        // the suffix is " (3.1 MB)". A non-positive estimate, as when one dimension is -1, gives
        // no suffix and adds nothing to downloadedBytes.
        val sizeSuffix = if (bytes >= 1_048_576) {
            String.format(" (%.1f MB)", bytes / 1_048_576.0)
        } else if (bytes >= 1024) {
            String.format(" (%.0f KB)", bytes / 1024.0)
        } else if (bytes > 0) {
            " (${bytes} B)"
        } else {
            ""
        }
        // Accumulate into audit metric before logging.
        if (bytes > 0) {
            RequestStats.downloadedBytes.addAndGet(bytes)
        }
        DebugLog.log(
            category = LogCategory.MEDIA,
            message = "load ok $label$sizeSuffix source=coil",
        )
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (!ScreenHelpers.enabled) return
        val active = inFlight.updateAndGet { cur -> (cur - 1).coerceAtLeast(0) }.coerceAtLeast(0)
        RequestStats.mediaGateOpen.set(active)
        RequestStats.mediaGateTotal.updateAndGet { max(it, active) }
        RequestStats.imageFailed.incrementAndGet()
        val data = request.data
        val label = data.toString().substringBefore('?').let { url ->
            val last = url.substringAfterLast('/')
            last.substringAfter('/', missingDelimiterValue = last).ifEmpty { url }
        }
        // Cuts the message to 80 characters and turns newlines into spaces so the entry stays on
        // one line. A null message leaves out "msg=".
        val errClass = result.throwable.javaClass.simpleName
        val errMessage = result.throwable.message?.take(80)?.replace("\n", " ")
        DebugLog.log(
            category = LogCategory.MEDIA,
            message = "FAIL $label" +
                " ($errClass)" +
                (if (errMessage != null) " msg=$errMessage" else "") +
                " source=coil",
        )
    }
}
