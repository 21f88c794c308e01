/*
 * Wraps a suspend block as a traced step. Each call creates a new trace id and logs begin and done
 * around the block. It installs the id in the coroutine context so that `currentTraceTag` can read
 * it inside the block. Steps named "feed" also publish their elapsed time to the
 * `MessageReadAction` counters.
 */
package app.log

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicLong

/**
 * 链路步骤打点：阶段前后打 DebugLog，并记录 feed 的渲染耗时。
 */
object TraceStepRunner {

    /** 链路 ID 生成计数，进程内递增。 */
    private val traceCounter = AtomicLong(0L)

    /**
     * 在 traceStep(traceId) 内包一层 block，前后打 STEP begin/done，并记录 feed 的 lastFeedRenderMs。
     * 异常不捕获、照常向上传播，finally 仍打 done 日志。
     */
    @Suppress("SwallowedException")
    suspend fun <T> traceStep(step: String, block: suspend CoroutineScope.() -> T): T {
        // Base-36 form of a process-wide increasing counter; for example, the 36th call gets "10".
        val newTraceId = traceCounter.incrementAndGet().toString(36)
        DebugLog.d(DebugCategories.NETWORK, "[trace:$newTraceId] STEP ui $step begin")
        val start = System.currentTimeMillis()
        try {
            return kotlinx.coroutines.withContext(TraceContextElement(newTraceId, step), block)
        } finally {
            val total = System.currentTimeMillis() - start
            DebugLog.d(DebugCategories.NETWORK, "[trace:$newTraceId] STEP render $step done total=${total}ms")
            if (step == "feed") {
                val totalInt = total.toInt()
                MessageReadAction.lastFeedRenderMs.set(totalInt)
                // Keeps the largest feed duration seen: a stored 120 with this call taking 80
                // leaves 120.
                MessageReadAction.feedRenderMaxMs.updateAndGet { maxOf(it, totalInt) }
                DebugLog.d(DebugCategories.NETWORK, "feed.render_ms ms=$total")
            }
        }
    }

    /**
     * 返回当前协程链路的 traceTag 字符串（如 "[trace:abc]"），供日志前缀使用；无链上下文时返回 "[trace:-]"。
     */
    @Suppress("SwallowedException")
    suspend fun currentTraceTag(): String {
        // Outside any `traceStep`, or when the element's `traceId` is null, this falls back to
        // "-".
        val traceId = kotlinx.coroutines.currentCoroutineContext()[TraceContextElement.Key]?.traceId ?: "-"
        return "[trace:$traceId]"
    }
}
