/*
 * Carries one trace id through the coroutine context. The companion `Key` is how readers look it
 * up.
 */
package app.log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 单次链路的 traceId 上下文，协程与子协程均可读取。
 * [action] 为调用方传入的步骤名，不保存。
 */
class TraceContextElement(val traceId: String?, action: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TraceContextElement>
}
