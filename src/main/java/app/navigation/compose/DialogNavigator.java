/*
 * Navigator named "dialog". It creates destinations that share one dialog content lambda and
 * pushes each navigated entry onto its state in list order. When popping, it also removes every
 * visible entry stacked above the popped one.
 */
package app.navigation.compose;

import collections.JoinHelper;
import collections.ListHelpers;

import java.util.Iterator;
import java.util.List;

import nav.NavBackStackEntry;
import nav.NavDestination;
import nav.NavigatorName;
import nav.NavigatorOptions;
import nav.StatefulNavigator;

@NavigatorName("dialog")
public final class DialogNavigator extends StatefulNavigator {
    @Override
    public final NavDestination createDestination() {
        return new DialogDestination(this, DialogComposables.dialogContent);
    }

    @Override
    public final void navigate(List list, NavigatorOptions navigatorOptions) {
        Iterator<NavBackStackEntry> it = ((List<NavBackStackEntry>) list).iterator();
        while (it.hasNext()) {
            getState().pushEntry(it.next());
        }
    }

    @Override
    public final void popBackStack(NavBackStackEntry popUpTo, boolean z) {
        getState().popEntry(popUpTo, z);
        // The index is taken from the visible list after popEntry has run, so the loop below
        // compares positions against the list as it is after the pop.
        int index = JoinHelper.indexOf((Iterable) getState().visibleEntries.flow.getValue(), popUpTo);
        int i = 0;
        // Remove every entry above the popped one.
        for (Object obj : (Iterable) getState().visibleEntries.flow.getValue()) {
            int i2 = i + 1;
            // Guards the running position against int overflow on extremely long sequences.
            if (i < 0) {
                ListHelpers.throwCountOverflow();
                throw null;
            }
            NavBackStackEntry navBackStackEntry = (NavBackStackEntry) obj;
            // Only entries after the popped entry's index are removed. For example, with visible
            // [A, B, C] and B popped, index is 1, so only C (i = 2) is removed.
            if (i > index) {
                getState().removeEntry(navBackStackEntry);
            }
            i = i2;
        }
    }
}
