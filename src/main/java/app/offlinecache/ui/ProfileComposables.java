/*
 * Builds five composable lambdas once, at class load, each wrapping a shared renderer singleton.
 * The renderers they wrap differ from what the field names suggest: one comes from
 * DialogButtonContent and four from SettingsDialogs. ButtonLambda uses nameLabel as its
 * icon-button content.
 */
package app.offlinecache.ui;

import app.persistent.ComposableLambda;

public abstract class ProfileComposables {
    public static final ComposableLambda nameLabel;
    public static final ComposableLambda emailLabel;
    public static final ComposableLambda phoneLabel;
    public static final ComposableLambda addressLabel;
    public static final ComposableLambda avatarLabel;

    static {
        DialogButtonContent cancelButtonCopy = DialogButtonContent.cancelButtonCopy;
        // nameLabel wraps the DialogButtonContent.cancelButtonCopy renderer, not a SettingsDialogs
        // text.
        nameLabel = new ComposableLambda(false, 1797639132, cancelButtonCopy);
        SettingsDialogs changePassword = SettingsDialogs.changePassword;
        // The next four fields wrap the SettingsDialogs entries at indices 1 to 4 in order, each
        // drawing one fixed caption.
        emailLabel = new ComposableLambda(false, -225988447, changePassword);
        SettingsDialogs currentPassword = SettingsDialogs.currentPassword;
        phoneLabel = new ComposableLambda(false, -1479043470, currentPassword);
        SettingsDialogs newPassword = SettingsDialogs.newPassword;
        addressLabel = new ComposableLambda(false, -1251259351, newPassword);
        SettingsDialogs confirmPassword = SettingsDialogs.confirmPassword;
        avatarLabel = new ComposableLambda(false, 895307114, confirmPassword);
    }
}
