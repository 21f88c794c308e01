/*
 * Holds one shared composable lambda that wraps NavigationContentLambda.instance; it is created
 * once when the class loads.
 */
package app.navigation.compose;

import app.persistent.ComposableLambda;

public abstract class NavigationComposables {
    public static final ComposableLambda navigationContent;

    static {
        navigationContent = new ComposableLambda(false, 127448943, NavigationContentLambda.instance);
    }
}
