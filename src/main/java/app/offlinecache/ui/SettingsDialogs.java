/*
 * Draws the fixed captions used by the settings dialogs, all through one Function2 class selected
 * by an integer index. Nine shared singletons cover indices 0 to 8, and the composable holder
 * classes wrap them once each. Indices 0 to 7 draw a plain Russian text label with default
 * styling. Index 8 draws the close icon next to a session caption at size 18 in the session
 * colour. Every branch skips its group when Compose reports no changes and the composer is
 * skipping.
 */
package app.offlinecache.ui;

import S.IconBox;
import S.TextComponents;

import W.Composer;
import W.ComposerImpl;

import app.ui.screens.ConnectionColors;
import app.ui2.AppHelpers;
import i0.ColorTokens;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SettingsDialogs implements Function2 {
    /**
     * These singletons are shared by the holder classes, so each caption has exactly one renderer
     * instance; reuse them rather than constructing new ones.
     */
    public static final SettingsDialogs deleteAccount = new SettingsDialogs(0);
    public static final SettingsDialogs changePassword = new SettingsDialogs(1);
    public static final SettingsDialogs currentPassword = new SettingsDialogs(2);
    public static final SettingsDialogs newPassword = new SettingsDialogs(3);
    public static final SettingsDialogs confirmPassword = new SettingsDialogs(4);
    public static final SettingsDialogs aboutApp = new SettingsDialogs(5);
    public static final SettingsDialogs changeName = new SettingsDialogs(6);
    public static final SettingsDialogs nameField = new SettingsDialogs(7);
    public static final SettingsDialogs endSession = new SettingsDialogs(8);

    /**
     * Values 0 to 7 pick a text caption; any other value, including ones passed to the public
     * constructor, falls into the default branch and draws the icon caption.
     */
    public final int index;

    public SettingsDialogs(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0:
                Composer composer = (Composer) obj;
                // Standard Compose skip test: a masked value of 2 means no parameter changed, so
                // when the composer is skipping, the group is skipped. For example, flags 2 give 2
                // & 11 = 2 and skip, while flags 0 give 0 and draw the text.
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer).isSkipping()) {
                    // All text branches pass the same argument pattern and differ only in the
                    // string, so a new caption can follow this call exactly.
                    TextComponents.text("Удалить аккаунт?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer2).isSkipping()) {
                    TextComponents.text("Сменить пароль", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer2, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer2).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer3).isSkipping()) {
                    TextComponents.text("Текущий пароль", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer3, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer3).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer4).isSkipping()) {
                    TextComponents.text("Новый пароль", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer4, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer4).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 4:
                Composer composer5 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer5).isSkipping()) {
                    TextComponents.text("Подтвердите пароль", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer5, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer5).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 5:
                Composer composer6 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer6).isSkipping()) {
                    TextComponents.text("О приложении", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer6, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer6).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 6:
                Composer composer7 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer7).isSkipping()) {
                    TextComponents.text("Изменить имя", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer7, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer7).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 7:
                Composer composer8 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer8).isSkipping()) {
                    TextComponents.text("Имя", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer8, 6, 0, 131070);
                } else {
                    ((ComposerImpl) composer8).skipToGroupEnd();
                }
                return Unit.INSTANCE;
            // Reached for index 8, the endSession singleton, and for any index outside 0 to 7.
            default:
                Composer composer9 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer9).isSkipping()) {
                    // Combines the close icon, the caption, a size-18 modifier built on
                    // ColorTokens.surface and ConnectionColors.sessionColor into one themed row.
                    IconBox.themedText(AppHelpers.getCloseIcon(), "Завершить сессию", androidx.compose.foundation.layout.SizeKt.size(ColorTokens.surface, 18), ConnectionColors.sessionColor, composer9, 432, 0);
                } else {
                    ((ComposerImpl) composer9).skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
