/*
 * Builds two composable lambdas once, at class load, each wrapping a shared DialogButtonContent
 * singleton: spacerSmall for passwordContent and spacerLarge for logoutContent.
 */
package app.offlinecache.ui;

import app.persistent.ComposableLambda;

public abstract class SettingsComposables {
    public static final ComposableLambda passwordContent;
    public static final ComposableLambda logoutContent;

    static {
        DialogButtonContent spacerSmall = DialogButtonContent.spacerSmall;
        passwordContent = new ComposableLambda(false, 1661907385, spacerSmall);
        DialogButtonContent spacerLarge = DialogButtonContent.spacerLarge;
        logoutContent = new ComposableLambda(false, -706962256, spacerLarge);
    }
}
