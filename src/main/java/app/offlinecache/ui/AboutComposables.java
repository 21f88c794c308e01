/*
 * Holds a single composable lambda, built once when the class loads, that wraps the shared
 * SettingsDialogs.aboutApp renderer so every caller reuses the same instance.
 */
package app.offlinecache.ui;

import app.persistent.ComposableLambda;

public abstract class AboutComposables {
    public static final ComposableLambda aboutContent;

    static {
        SettingsDialogs aboutApp = SettingsDialogs.aboutApp;
        aboutContent = new ComposableLambda(false, -900763677, aboutApp);
    }
}
