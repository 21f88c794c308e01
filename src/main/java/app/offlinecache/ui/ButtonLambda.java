/*
 * Composable button content that chooses its layout by index. Index 0 draws an icon button that
 * calls the stored Function0 directly. Any other index draws an outlined button whose click
 * handler is remembered in the composer's slot table and whose text colour comes from the current
 * AppColors. Both branches use the usual Compose rule for skipping a group when nothing has
 * changed.
 */
package app.offlinecache.ui;

import C.ContentPadding;

import S.ButtonComposables;
import S.TextDefaults;

import W.Composer;
import W.ComposerImpl;
import W.SlotDefaults;

import I.TypographyStyle;

import app.navigation.AuthViewModelActions;
import app.ui.content.ClickCallbackRunner;
import app.ui.screens.AppColors;
import app.ui.screens.CompositionLocals;
import app.ui.screens.LocalTypography;

import p0.ColorDefaults;

import x5.Shapes;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ButtonLambda implements Function2 {

    /**
     * Only 0 selects the icon button; every other value, including negatives, selects the outlined
     * button in the default branch.
     */
    public final int index;
    /**
     * In the default branch this must also be an AuthViewModelActions, because it is cast to that
     * type when the click runner is built.
     */
    public final Function0 value;

    public ButtonLambda(int index, Function0 function0) {
        this.index = index;
        this.value = function0;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        switch (this.index) {
            case 0:
                Composer composer = (Composer) obj;
                // Compose change flags: when the masked value is exactly 2 and the composer is
                // skipping, the group is skipped. For example, flags 2 give 2 & 11 = 2 and the
                // group is skipped, while flags 3 give 3 and the button is drawn.
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer).isSkipping()) {
                    ButtonComposables.iconButton(this.value, null, false, null, null, null, null, null, null, ProfileComposables.nameLabel, composer, 805306368, 510);
                    break;
                } else {
                    ((ComposerImpl) composer).skipToGroupEnd();
                    break;
                }
            default:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer2).isSkipping()) {
                    ComposerImpl composerImpl = (ComposerImpl) composer2;
                    // Remember the click handler until the callback changes
                    composerImpl.startReplaceGroup(-773080407);
                    Function0 callback = this.value;
                    boolean changed = composerImpl.changed(callback);
                    Object remembered = composerImpl.rememberedValue();
                    // The runner is rebuilt on first composition, when the slot still holds the
                    // empty sentinel, and whenever changed reports a different callback. Otherwise
                    // the stored instance is reused, so the outlined button gets the same click
                    // lambda across recompositions.
                    if (changed || remembered == SlotDefaults.empty) {
                        remembered = new ClickCallbackRunner(8, (AuthViewModelActions) callback);
                        composerImpl.updateRememberedValue(remembered);
                    }
                    Function0 onClick = (Function0) remembered;
                    composerImpl.endReplaceGroup(false);
                    TypographyStyle typographyStyle = LocalTypography.defaultStyle;
                    ContentPadding contentPadding = TextDefaults.defaultPadding;
                    composerImpl.startReplaceGroup(-897549535);
                    // Reading the colours inside their own replace group keeps the slot layout
                    // stable. The text colour is then derived from appColors.text and passed to
                    // the button.
                    AppColors appColors = (AppColors) composerImpl.consume(CompositionLocals.LocalAppColors);
                    composerImpl.endReplaceGroup(false);
                    ButtonComposables.outlinedButton(onClick, null, false, typographyStyle, TextDefaults.textColor(appColors.text, ColorDefaults.defaultColor, 0L, 0L, composerImpl, 12), null, null, null, null, Shapes.roundedShape, composer2, 805306368, 486);
                    break;
                } else {
                    ((ComposerImpl) composer2).skipToGroupEnd();
                    break;
                }
        }
        return unit;
    }
}
