/*
 * Keeps one back-stack entry's presence in a shared list in step with lifecycle events. It adds
 * the entry on ON_START, or on every event when restoreFlag is set, and removes it on ON_STOP. The
 * contains checks stop the entry from being added twice.
 */
package app.navigation.compose;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;

import nav.NavBackStackEntry;

import snapshot.StateList;

public final class DialogLifecycleObserver implements LifecycleEventObserver {
    public final boolean restoreFlag;
    public final List backStackEntries;
    public final NavBackStackEntry entry;

    public DialogLifecycleObserver(NavBackStackEntry entry, StateList backStackEntries, boolean restoreFlag) {
        this.restoreFlag = restoreFlag;
        this.backStackEntries = backStackEntries;
        this.entry = entry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (this.restoreFlag && !this.backStackEntries.contains(this.entry)) {
            this.backStackEntries.add(this.entry);
        }
        if (event == Lifecycle.Event.ON_START && !this.backStackEntries.contains(this.entry)) {
            this.backStackEntries.add(this.entry);
        }
        // This check runs after both adds. With restoreFlag set, an ON_STOP event therefore
        // re-adds the entry and then removes it, so the entry ends up absent.
        if (event == Lifecycle.Event.ON_STOP) {
            this.backStackEntries.remove(this.entry);
        }
    }
}
