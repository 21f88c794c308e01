/*
 * Builds two composable lambdas once, at class load: sessionRow wraps
 * DialogButtonContent.cancelButton, and profileRow wraps the SettingsDialogs entry at index 0,
 * which draws one fixed caption.
 */
package app.offlinecache.ui;

import app.persistent.ComposableLambda;

public abstract class SettingsRowComposables {
    public static final ComposableLambda sessionRow;
    public static final ComposableLambda profileRow;

    static {
        DialogButtonContent cancelButton = DialogButtonContent.cancelButton;
        sessionRow = new ComposableLambda(false, -2045915599, cancelButton);
        SettingsDialogs deleteAccount = SettingsDialogs.deleteAccount;
        profileRow = new ComposableLambda(false, 592945462, deleteAccount);
    }
}
