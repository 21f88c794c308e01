/*
 * Builds three composable lambdas once, at class load. The header wraps
 * DialogButtonContent.cancelButtonAlt, and the two rows wrap the SettingsDialogs entries at
 * indices 6 and 7, which each draw one fixed text caption.
 */
package app.offlinecache.ui;

import app.persistent.ComposableLambda;

public abstract class SecurityComposables {
    public static final ComposableLambda securityHeader;
    public static final ComposableLambda passwordRow;
    public static final ComposableLambda twoFactorRow;

    static {
        DialogButtonContent cancelButtonAlt = DialogButtonContent.cancelButtonAlt;
        securityHeader = new ComposableLambda(false, 1604982791, cancelButtonAlt);
        SettingsDialogs changeName = SettingsDialogs.changeName;
        passwordRow = new ComposableLambda(false, 354396962, changeName);
        SettingsDialogs nameField = SettingsDialogs.nameField;
        twoFactorRow = new ComposableLambda(false, 1196665265, nameField);
    }
}
