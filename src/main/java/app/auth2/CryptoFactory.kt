/*
 * Creates JCA engines by algorithm name and optional provider, returning a Cipher or a
 * MessageDigest depending on kind, and rewrites Firebase component registrars so that each named
 * component is built through a NamedComponentFactory wrapper. The companion builds navigation
 * back-stack entries with freshly generated ids and holds a shared nullable instance slot. The
 * callback, listener and output members do no work, except get, which hands back a new
 * DefaultValue(1).
 */
package app.auth2

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavViewModelStoreProvider
import app.callback.Callback
import app.components.NamedComponentFactory
import app.crypto.EngineFactory
import app.events.EventListener
import app.inject.InstanceProvider
import app.output.OutputSink
import app.output.OutputState
import app.values.DefaultValue
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRegistrarProcessor
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

// kind selects the engine built by getInstance: 16 builds a Cipher, any other value a MessageDigest.
class CryptoFactory(@JvmField val kind: Int) :
    InstanceProvider,
    ComponentRegistrarProcessor,
    Callback,
    EventListener,
    OutputSink,
    EngineFactory {

    companion object {
        /**
         * Mutable static slot that is nullable, so any reader has to handle null.
         */
        @JvmField
        var instance: CryptoFactory? = null

        @JvmStatic
        fun createBackStackEntry(
            context: Context?,
            destination: NavDestination,
            arguments: Bundle?,
            hostLifecycleState: Lifecycle.State,
            viewModelStoreProvider: NavViewModelStoreProvider?,
        ): NavBackStackEntry {
            // Each call draws a new random UUID, so two entries for the same destination and
            // arguments still get distinct ids.
            val id = UUID.randomUUID().toString()
            return NavBackStackEntry.create(
                context,
                destination,
                arguments,
                hostLifecycleState,
                viewModelStoreProvider,
                id,
                null
            )
        }
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any = when (kind) {
        // A null provider uses the default provider lookup; an unknown algorithm throws
        // NoSuchAlgorithmException, and for Cipher an unsupported padding throws
        // NoSuchPaddingException.
        16 -> if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)
        else -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
    }

    override fun begin() {
    }

    override fun accept(state: OutputState) {
    }

    override fun get(): Any = DefaultValue(1)

    override fun end() {
    }

    /**
     * Output keeps the registrar's order; an empty registrar gives an empty list.
     */
    override fun processRegistrar(registrar: ComponentRegistrar): List<Component<*>> {
        val components = ArrayList<Component<*>>()
        for (registered in registrar.components) {
            @Suppress("UNCHECKED_CAST")
            var component = registered as Component<Any>
            val name = component.name
            // Unnamed components pass through unchanged, while named ones have their factory
            // replaced by a wrapper that holds the name, the value 1 and the original component.
            if (name != null) {
                component = component.withFactory(NamedComponentFactory(name, 1, component))
            }
            components.add(component)
        }
        return components
    }
}
