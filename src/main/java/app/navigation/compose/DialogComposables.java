/*
 * Holds the single shared composable lambda that DialogNavigator passes as content to every dialog
 * destination it creates.
 */
package app.navigation.compose;

import app.persistent.ComposableLambda;

public abstract class DialogComposables {
    public static final ComposableLambda dialogContent;

    static {
        dialogContent = new ComposableLambda(false, -1092249270, DialogContentLambda.instance);
    }
}
