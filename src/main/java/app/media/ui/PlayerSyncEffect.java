/*
 * Coroutine body that reads the ordinal of the VideoPlaybackState in the captured state holder and
 * issues player calls for it. It does nothing when player or url is null. Ordinals 0 and 1 first
 * take the K_2 returned by h() and turn its b.a into a string, then compare that string with url.
 * The string falls back to the empty string when the item, b or a is null. create passes the
 * captured player, url, callback and state to a new instance for each run.
 */
package app.media.ui;

import H0.J0_2;

import V1.G_2;
import V1.K_2;

import W.B_2;
import W.e0_2;

import app.media.PortSwitchMonitor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

// Drives the player from the playback state: pauses and mutes the item when it
// is the current one, starts the url muted from the beginning, or unmutes it.
public final class PlayerSyncEffect extends o6.h_2 implements Function2 {
    public final PortSwitchMonitor $callback;
    public final e0_2 $state;
    public final String $url;
    public final f2.n_2 $player;

    public PlayerSyncEffect(f2.n_2 player, String url, PortSwitchMonitor portSwitchMonitor, e0_2 state, Continuation continuation) {
        super(2, continuation);
        this.$player = player;
        this.$url = url;
        this.$callback = portSwitchMonitor;
        this.$state = state;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PlayerSyncEffect(this.$player, this.$url, this.$callback, this.$state, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PlayerSyncEffect) create((CoroutineScope)obj, (Continuation)obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        n6.a_2 coroutineSingletons = n6.a_2.COROUTINE_SUSPENDED;
        y0.c_2.O(obj);
        f2.n_2 player = this.$player;
        if (player != null) {
            String str = this.$url;
            if (str != null) {
                B_2 videoLocal = MediaCompositionLocals.videoLocal;
                // Only ordinals 0, 1 and 2 are handled; any other ordinal throws G6.r.
                int ordinal = ((VideoPlaybackState) this.$state.getValue()).ordinal();
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            throw new G6.r();
                        }
                        ((f2.B_2) player).d0(1.0f);
                    } else {
                        // Ordinal 1: the item is replaced through t and S only when the current
                        // one is not url, so a rerun for the same url keeps it. d0(0f), p(5, 0L)
                        // and Y(true) run either way.
                        K_2 mediaItem = ((J0_2) player).h();
                        G_2 itemConfig = mediaItem == null ? null : mediaItem.b;
                        String string = (itemConfig == null || itemConfig.a == null) ? "" : itemConfig.a.toString();
                        if (!string.equals(str)) {
                            PortSwitchMonitor portSwitchMonitor = this.$callback;
                            // The callback is optional, and it receives the new url before t is
                            // called on the player.
                            if (portSwitchMonitor != null) {
                                portSwitchMonitor.setPendingUrl(str);
                            }
                            ((J0_2) player).t(K_2.c(str));
                            ((f2.B_2) player).S();
                        }
                        ((f2.B_2) player).d0(0.0f);
                        ((J0_2) player).p(5, 0L);
                        ((f2.B_2) player).Y(true);
                    }
                } else {
                    K_2 currentItem = ((J0_2) player).h();
                    G_2 itemConfig2 = currentItem == null ? null : currentItem.b;
                    // Ordinal 0 calls Y(false) and d0(0f) only when the current item matches url;
                    // a player holding another item is left alone.
                    if (((itemConfig2 == null || itemConfig2.a == null) ? "" : itemConfig2.a.toString()).equals(str)) {
                        ((f2.B_2) player).Y(false);
                        ((f2.B_2) player).d0(0.0f);
                    }
                }
            }
        }
        return Unit.a;
    }
}
