/*
 * Acts as a one-argument function whose branch is chosen by kind: 0 writes the Boolean argument
 * into the d field of an F_2 target, 1 calls cancel(false) on the target, 2 passes a String to a
 * callback target unless E6.l_2.d1 returns true for it, and any other kind toggles the pin of the
 * post whose id equals the argument. Each branch returns Unit.
 */
package app.hash

import A0.F_2
import androidx.lifecycle.a0_2
import com.midedor.shared.domain.model.Post
import kotlin.Unit
import kotlin.jvm.functions.Function1
import posts.OptimisticTogglePinTask
import posts.PostsViewModel
import posts.TogglePinTask

class ActionHandler(@JvmField val kind: Int, @JvmField var target: Any?) : (Any?) -> Any  {
    constructor() : this(0, null)
    override operator fun invoke(value: Any?): Any {
        when (this.kind) {
            0 -> {
                val enabled = value as Boolean
                // With the no-argument constructor the target is null, so this branch only casts
                // the value, and a non-Boolean value throws.
                val filter = target as F_2?
                if (filter != null) {
                    filter.d = enabled
                }
                return Unit
            }
            1 -> {
                (target as e4.r).cancel(false)
                return Unit
            }
            2 -> {
                val str = value as String
                    if (!E6.l_2.d1(str)) {
                        (target as Function1<String, Any?>).invoke(str)
                    }
                return Unit
            }
            else -> {
                val s  = value as String
                val vm = target as PostsViewModel
                // A missing repository or an id absent from the current posts ends the call with
                // no state change and no task.
                val service = vm.postRepository ?: return Unit
                val idx = vm.getUiState().posts.indexOfFirst { (it as Post).id == s }
                if (idx < 0) return Unit
                val post = vm.getUiState().posts[idx] as Post
                // With the flag set, only TogglePinTask runs and the list is left as is; otherwise
                // the list shows the flipped pin first and OptimisticTogglePinTask receives the
                // unmodified post.
                if (vm.flags.isSet()) {
                    G6.A.r(a0_2.j(vm), null, null, TogglePinTask(vm, service, post, s, null), 3)
                } else {
                    // Show the toggled pin state right away, then persist it
                    val updatedPost = post.copy(pinned = !post.pinned)
                    val t0 = vm.getUiState()
                    val optimizedPosts = j6.l_2.b1(vm.getUiState().posts)
                    optimizedPosts[idx] = updatedPost
                    vm.updateUiState(t0.copy(posts = optimizedPosts))
                    G6.A.r(a0_2.j(vm), null, null, OptimisticTogglePinTask(vm, service, post, s, null), 3)
                }

                return Unit

            }
        }
    }
}
