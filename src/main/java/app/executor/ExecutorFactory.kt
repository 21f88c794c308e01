/*
 * Supplies a CoroutineLauncher built from one of four qualified Executor instances, which it looks
 * up in the Firebase ComponentContainer. The integer kind chooses which executor is used. The
 * companion holds one shared factory for each kind.
 */
package app.executor

import app.qualifiers.BackgroundQualifier
import app.qualifiers.BlockingQualifier
import app.qualifiers.LightweightQualifier
import app.qualifiers.UiQualifier
import app.setup.CoroutineLauncher
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import java.util.concurrent.Executor

class ExecutorFactory(val kind: Int) : ComponentFactory<Any> {
    /**
     * Kind 0 maps to the blocking executor, 1 to the lightweight one and 2 to the background one.
     * Every other value, such as 3 or -1, falls through to the UI executor.
     */
    override fun create(container: ComponentContainer): Any = when (kind) {
        0 -> CoroutineLauncher.fromExecutor(container.get(Qualified.qualified(BlockingQualifier::class.java, Executor::class.java)))
        1 -> CoroutineLauncher.fromExecutor(container.get(Qualified.qualified(LightweightQualifier::class.java, Executor::class.java)))
        2 -> CoroutineLauncher.fromExecutor(container.get(Qualified.qualified(BackgroundQualifier::class.java, Executor::class.java)))
        else -> CoroutineLauncher.fromExecutor(container.get(Qualified.qualified(UiQualifier::class.java, Executor::class.java)))
    }

    /**
     * The instances are declared in the order blocking, background, lightweight, UI, but their
     * kinds are 0, 2, 1 and 3, so each one matches its branch in create by kind, not by position.
     */
    companion object {
        @JvmField
        val blockingInstance: ExecutorFactory = ExecutorFactory(0)

        @JvmField
        val backgroundInstance: ExecutorFactory = ExecutorFactory(2)

        @JvmField
        val lightweightInstance: ExecutorFactory = ExecutorFactory(1)

        @JvmField
        val uiInstance: ExecutorFactory = ExecutorFactory(3)
    }
}
