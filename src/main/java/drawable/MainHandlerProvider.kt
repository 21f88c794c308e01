/*
 * Creates a new Handler bound to the main Looper on every invoke; INSTANCE is a shared zero-arity
 * provider.
 */
package drawable

import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Lambda

class MainHandlerProvider(arity: Int) : Lambda<Any?>(arity), Function0<Any?> {
    override fun invoke(): Any? {
        return Handler(Looper.getMainLooper())
    }

    companion object {
        @JvmField
        val INSTANCE: MainHandlerProvider = MainHandlerProvider(0)
    }
}
