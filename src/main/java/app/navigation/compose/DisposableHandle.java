/*
 * One Disposable class whose dispose behaviour is selected by an integer kind. Kind 0 removes a
 * dialog entry from the navigator state and from a list. Kind 1 saves or drops a holder's saved
 * state and removes its provider. Kind 2 tears down a port monitor, releases a player and clears a
 * chat hash state. Any other kind, including the 3 set by the entry-list constructor, removes an
 * entry from a list and unregisters it. Because dispose casts owner, key and arg according to
 * kind, callers must pass matching types.
 */
package app.navigation.compose;

import chat.ChatRoomViewModel;

import hash.HashState;

import holder.NavBackStackEntryHolder;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import app.media.PortSwitchMonitor;

import nav.NavBackStackEntry;
import nav.NavigatorState;

import playback.PlaybackResource;
import playback.Player;

import saveable.RegistryHolder;
import saveable.StateHolder;

import snapshot.StateList;

import app.state.Disposable;

public final class DisposableHandle implements Disposable {
    public final int kind;
    public final Object arg;
    public final Object owner;
    public final Object key;

    /**
     * Argument order differs from field order: obj becomes owner, obj2 becomes key, and obj3
     * becomes arg.
     */
    public DisposableHandle(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.owner = obj;
        this.key = obj2;
        this.arg = obj3;
    }

    /**
     * Builds the kind-3 handle, which the default branch of dispose handles.
     */
    public DisposableHandle(StateList entries, Object entry, NavBackStackEntryHolder navBackStackEntryHolder) {
        this.kind = 3;
        this.arg = entries;
        this.owner = entry;
        this.key = navBackStackEntryHolder;
    }

    @Override
    public final void dispose() {
        switch (this.kind) {
            case 0:
                NavigatorState state = ((DialogNavigator) this.owner).getState();
                NavBackStackEntry navBackStackEntry = (NavBackStackEntry) this.key;
                state.removeEntry(navBackStackEntry);
                ((StateList) this.arg).remove(navBackStackEntry);
                break;
            case 1:
                StateList unused = null;
                StateHolder holder = (StateHolder) this.key;
                Map map = holder.entries;
                RegistryHolder registryHolder = (RegistryHolder) this.owner;
                // Keep the saved state only when it is non-empty.
                if (registryHolder.registered) {
                    Map savedState = registryHolder.provider.saveState();
                    boolean isEmpty = savedState.isEmpty();
                    Object obj = registryHolder.key;
                    if (isEmpty) {
                        map.remove(obj);
                    } else {
                        map.put(obj, savedState);
                    }
                }
                holder.providers.remove(this.arg);
                break;
            case 2:
                PortSwitchMonitor portSwitchMonitor = (PortSwitchMonitor) this.owner;
                // The monitor is stopped and detached from the player before that player is
                // released.
                portSwitchMonitor.cancelTimeout();
                portSwitchMonitor.currentUrl = null;
                ((Player) portSwitchMonitor.player).removeListener(portSwitchMonitor);
                ((Player) (PlaybackResource) this.key).release();
                HashState hashState = ((ChatRoomViewModel) this.arg).hashState;
                hashState.current = null;
                Function1 listener = (Function1) hashState.listener;
                // The listener is optional. When one is set, it is notified of the cleared value
                // with null.
                if (listener != null) {
                    listener.invoke(null);
                }
                break;
            default:
                ((StateList) this.arg).remove(this.owner);
                ((NavBackStackEntryHolder) this.key).registry.unregister(this.owner);
                break;
        }
    }
}
