/*
 * Suspending block that loads the hashtags of the channel named by key from the repository's api
 * and maps each ChannelHashtagDto to a ChannelHashtag. invoke builds a new instance for the
 * caller's continuation and starts it at label 0. A request that suspends is finished in label 1.
 * Both paths then fall through to the shared mapping step, which produces a Result holding the
 * mapped list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.auth2

import app.ui.common.UiHelpers
import com.midedor.shared.domain.model.ChannelHashtag
import app.wire.dto.ChannelHashtagDto
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

class FetchChannelHashtagsLambda(
    private val repository: ChatRepositoryImpl,
    private val key: String,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        FetchChannelHashtagsLambda(repository, key, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(completion: Continuation<Any?>): Any? =
        (create(completion) as FetchChannelHashtagsLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        // Errors of the request or of the mapping are returned as a failed Result.
        val response: Any?
        when (this.label) {
            0 -> {
                UiHelpers.throwIfFailure(`$result`)
                response = try {
                    // label is set before the call, so if the request suspends and later resumes,
                    // execution continues in label 1 and does not repeat the request.
                    label = 1
                    repository.api.getChannelHashtags(key, this)
                } catch (e: Throwable) {
                    return Result.failure<Any?>(e)
                }
                if (response === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                try {
                    UiHelpers.throwIfFailure(`$result`)
                } catch (e: Throwable) {
                    return Result.failure<Any?>(e)
                }
                response = `$result`.getOrNull()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return try {
            // Fields are copied one to one and list order is kept: two dtos give a two-item list,
            // and none gives an empty list.
            Result.success((response as Iterable<ChannelHashtagDto>).map { tag ->
                ChannelHashtag(
                    tag.channelId,
                    tag.id,
                    tag.isPinned,
                    tag.label,
                    tag.pinOrder
                )
            })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
