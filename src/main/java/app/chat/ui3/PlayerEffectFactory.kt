/*
 * Builds a ChatEffect from the captured failover monitor and player when called with a
 * disposable-effect scope.
 */
package app.chat.ui3

import androidx.compose.runtime.DisposableEffectScope
import app.media.PortSwitchMonitor

class PlayerEffectFactory(
    private val failover: PortSwitchMonitor,
    private val player: f2.n_2,
    private val variant: Int,
) : Function1<DisposableEffectScope, ChatEffect> {
    override fun invoke(scope: DisposableEffectScope): ChatEffect {
        // Variant 0 yields mode 0; every other value, such as 2 or -1, maps to mode 1.
        return when (variant) {
            0 -> ChatEffect(failover, player, 0)
            else -> ChatEffect(failover, player, 1)
        }
    }
}
