package app.navigation.compose;

import nav.NavigatorDestination;
import nav.StatefulNavigator;

public final class ComposeNavDestination extends NavigatorDestination {
    /**
     * Bound to its navigator and adds no state of its own.
     */
    public ComposeNavDestination(StatefulNavigator statefulNavigator) {
        super(statefulNavigator);
    }
}
