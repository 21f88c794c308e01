/*
 * Navigation destination that holds a four-argument content function and four optional transition
 * functions. The transition fields start null and are assigned after construction; only content is
 * fixed by the constructor.
 */
package app.navigation.compose;

import app.persistent.ComposableLambda;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import nav.NavDestination;

public final class ComposableDestination extends NavDestination {
    public Function1 enterTransition;
    public Function1 exitTransition;
    public Function1 popEnterTransition;
    public Function1 popExitTransition;
    public final Function4 content;

    public ComposableDestination(NavigatorRef navigatorRef, ComposableLambda composableLambda) {
        super(navigatorRef);
        this.content = composableLambda;
    }
}
