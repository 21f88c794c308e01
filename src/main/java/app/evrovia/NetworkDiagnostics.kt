/*
 * Holds hooks that a higher layer can replace at runtime. They default to no-ops, and
 * `enabledCheck` defaults to false. In this object only `emit` and `reportComplete` call any
 * hooks. `emit` passes a string to `sink`. `reportComplete` awaits `transform` and passes its
 * result to `onComplete` as the last argument. `@Volatile` makes a replaced lambda visible to
 * other threads on their next read.
 */
package app.evrovia

import io.ktor.util.AttributeKey

/**
 * 网络诊断入口：集中暴露可替换的回调与开关，由上层注入实现。
 */
object NetworkDiagnostics {
    /** 是否开启采集（默认 false） */
    @Volatile var enabledCheck: () -> Boolean = { false }

    /** 诊断事件回调，由上层注入替换。 */
    @Volatile var onRequestStart: (Any?, Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _, _ -> }
    /**
     * Nothing in this object calls `onResponse`, `onError`, `onRetry`, `onCancel` or
     * `onRequestStart`, so the meaning of their untyped arguments is set by whoever invokes them.
     */
    @Volatile var onResponse: (Any?, Any?, Any?) -> Unit = { _, _, _ -> }
    @Volatile var onError: (Any?, Any?, Any?) -> Unit = { _, _, _ -> }
    @Volatile var onRetry: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> }
    @Volatile var onCancel: (Any?, Any?, Any?) -> Unit = { _, _, _ -> }
    /**
     * The parameter order matches `reportComplete`: event, target, detail, code, then the
     * `transform` result.
     */
    @Volatile var onComplete: (String?, String?, String?, Int, Any?) -> Unit = { _, _, _, _, _ -> }

    /**
     * 事件输出（默认忽略）：上层可替换为 Logcat/UI/上报。
     */
    @Volatile
    var sink: (String) -> Unit = {}

    /**
     * 结束回调的附加数据提供者：在 [reportComplete] 中调用，结果作为 [onComplete] 的最后一个参数。
     */
    @Volatile var transform: suspend () -> Any? = { null }

    /** 请求开始时间的属性键。 */
    val requestStartMsKey = AttributeKey<Long>("NetworkDiagSink.RequestStartMs")

    /**
     * Evaluates whichever `enabledCheck` is current on each call, so a swapped lambda takes effect
     * at once.
     */
    fun isEnabled(): Boolean = enabledCheck()

    /** 将事件交给 [sink] 输出。 */
    fun emit(event: String) {
        sink(event)
    }

    /** 取得 [transform] 的结果后调用 [onComplete]；回调在调用前即已取定。 */
    suspend fun reportComplete(event: String?, target: String?, detail: String?, code: Int) {
        val callback = onComplete
        val extra = transform()
        callback(event, target, detail, code, extra)
    }
}
