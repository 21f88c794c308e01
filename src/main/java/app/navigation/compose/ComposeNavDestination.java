/*
 * Navigator-bound destination type that ComposeNavigator returns from both of its destination
 * factories.
 */
package app.navigation.compose;

import nav.NavigatorDestination;
import nav.Navigator;

public final class ComposeNavDestination extends NavigatorDestination {
    public ComposeNavDestination(Navigator navigator) {
        super(navigator);
    }
}
