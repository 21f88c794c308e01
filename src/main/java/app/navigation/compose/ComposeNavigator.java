/*
 * Navigator registered under the name "navigation". Both destination factories return a new
 * ComposeNavDestination bound to this navigator, so either entry point yields the same kind of
 * destination.
 */
package app.navigation.compose;

import nav.NavDestination;
import nav.Navigator;
import nav.NavigatorDestination;
import nav.NavigatorName;
import nav.NavigatorProvider;

@NavigatorName("navigation")
public final class ComposeNavigator extends Navigator {
    public ComposeNavigator(NavigatorProvider navigatorProvider) {
        super(navigatorProvider);
    }

    @Override
    public final NavDestination createDestination() {
        return new ComposeNavDestination(this);
    }

    @Override
    public final NavigatorDestination createNavDestination() {
        return new ComposeNavDestination(this);
    }
}
