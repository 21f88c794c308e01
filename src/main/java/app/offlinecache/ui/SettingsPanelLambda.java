/*
 * Draws the settings panel and its buttons through one Function2 class whose state field selects
 * the layout. State 1 builds a surface with a ScreenContentLambda header and, as its action slot,
 * a nested instance of this class in state 0, so one panel instance composes another. States 0 and
 * 2 to 6 each draw a button whose content is a different ScreenContentLambda variant. Any other
 * state draws an icon button with TextButtonLambda content. All branches share the stored click
 * handler and AppColors and skip their group under the usual Compose change-flag rule.
 */
package app.offlinecache.ui;

import S.ButtonComposables;
import S.MaterialDefaults;
import S.SurfaceKt;

import W.Composer;
import W.ComposerImpl;

import app.gallery.NavActionHandler;
import app.persistent.ComposableLambdaFactory;
import app.ui.content.ScreenContentLambda;
import app.ui.content.TextButtonLambda;
import app.ui.screens.AppColors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SettingsPanelLambda implements Function2 {
    /**
     * Click handler for every button drawn here. In state 1 it must be a NavActionHandler, because
     * that branch casts it back before passing it to the nested panel.
     */
    public final Function0 onAction;
    /**
     * 0 and 2 to 6 select the text buttons, 1 selects the surface, and any other value selects the
     * icon button.
     */
    public final int state;
    public final AppColors value;

    /**
     * Always produces state 1, the surface layout. It stores the handler as a Function0, so
     * NavActionHandler must be a Function0 for this assignment to compile.
     */
    public SettingsPanelLambda(AppColors appColors, NavActionHandler navActionHandler) {
        this.state = 1;
        this.value = appColors;
        this.onAction = navActionHandler;
    }

    /**
     * Gives any state directly. Using state 1 here with a handler that is not a NavActionHandler
     * makes the cast in invoke throw ClassCastException.
     */
    public SettingsPanelLambda(Function0 function0, AppColors appColors, int state) {
        this.state = state;
        this.onAction = function0;
        this.value = appColors;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        switch (this.state) {
            case 0:
                Composer composer = (Composer) obj;
                // Skip rule: masked flags equal to 2 while the composer is skipping mean the
                // button is not redrawn. For example, flags 6 give 6 & 11 = 2 and may skip, while
                // flags 4 give 0 and always draw.
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer).isSkipping()) {
                    ButtonComposables.button(this.onAction, null, false, null, null, ComposableLambdaFactory.composableLambda(-878892685, new ScreenContentLambda(this.value, 2), composer), composer, 196608, 30);
                    break;
                } else {
                    ((ComposerImpl) composer).skipToGroupEnd();
                    break;
                }
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer2).isSkipping()) {
                    float defaultHeight = MaterialDefaults.defaultHeight;
                    // The surface gets the header built from ScreenContentLambda variant 1 and a
                    // nested panel in state 0, which draws a button with variant 2 content that
                    // uses the same handler. Its colours are derived from value.background, so the
                    // panel background follows AppColors.
                    SurfaceKt.surface(ComposableLambdaFactory.composableLambda(1553070228, new ScreenContentLambda(this.value, 1), composer2), null, ComposableLambdaFactory.composableLambda(-1584364778, new SettingsPanelLambda((NavActionHandler) this.onAction, this.value, 0), composer2), null, 0.0f, null, MaterialDefaults.defaultColors(this.value.background, 0L, composer2, 30), composer2, 390, 186);
                    break;
                } else {
                    ((ComposerImpl) composer2).skipToGroupEnd();
                    break;
                }
            case 2:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer3).isSkipping()) {
                    // States 2 to 6 differ only in which ScreenContentLambda variant they pass: 4,
                    // 6, 8, 10 and 28 respectively.
                    ButtonComposables.button(this.onAction, null, false, null, null, ComposableLambdaFactory.composableLambda(955971044, new ScreenContentLambda(this.value, 4), composer3), composer3, 196608, 30);
                    break;
                } else {
                    ((ComposerImpl) composer3).skipToGroupEnd();
                    break;
                }
            case 3:
                Composer composer4 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer4).isSkipping()) {
                    ButtonComposables.button(this.onAction, null, false, null, null, ComposableLambdaFactory.composableLambda(1197600576, new ScreenContentLambda(this.value, 6), composer4), composer4, 196608, 30);
                    break;
                } else {
                    ((ComposerImpl) composer4).skipToGroupEnd();
                    break;
                }
            case 4:
                Composer composer5 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer5).isSkipping()) {
                    ButtonComposables.button(this.onAction, null, false, null, null, ComposableLambdaFactory.composableLambda(1542100167, new ScreenContentLambda(this.value, 8), composer5), composer5, 196608, 30);
                    break;
                } else {
                    ((ComposerImpl) composer5).skipToGroupEnd();
                    break;
                }
            case 5:
                Composer composer6 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer6).isSkipping()) {
                    ButtonComposables.button(this.onAction, null, false, null, null, ComposableLambdaFactory.composableLambda(-169245775, new ScreenContentLambda(this.value, 10), composer6), composer6, 196608, 30);
                    break;
                } else {
                    ((ComposerImpl) composer6).skipToGroupEnd();
                    break;
                }
            case 6:
                Composer composer7 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer7).isSkipping()) {
                    ButtonComposables.button(this.onAction, null, false, null, null, ComposableLambdaFactory.composableLambda(-1242722649, new ScreenContentLambda(this.value, 28), composer7), composer7, 196608, 30);
                    break;
                } else {
                    ((ComposerImpl) composer7).skipToGroupEnd();
                    break;
                }
            // Catches every state not listed above, such as 7 or a negative value, and shows an
            // icon button with TextButtonLambda variant 11 instead of a text button.
            default:
                Composer composer8 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer8).isSkipping()) {
                    ButtonComposables.iconButton(this.onAction, null, false, null, null, null, null, null, null, ComposableLambdaFactory.composableLambda(-317426890, new TextButtonLambda(this.value, 11), composer8), composer8, 805306368, 510);
                    break;
                } else {
                    ((ComposerImpl) composer8).skipToGroupEnd();
                    break;
                }
        }
        return unit;
    }
}
