/*
 * Holds one composable lambda, built once at class load, that wraps the shared
 * SettingsDialogs.endSession renderer.
 */
package app.offlinecache.ui;

import app.persistent.ComposableLambda;

public abstract class LogoutComposables {
    public static final ComposableLambda logoutButton;

    static {
        SettingsDialogs endSession = SettingsDialogs.endSession;
        logoutButton = new ComposableLambda(false, 407734528, endSession);
    }
}
