/*
 * Composable content with two modes, fixed by which constructor is used. Index 0 draws an icon
 * button whose click is the stored AccountInfo used as a Function0, enabled from a MutableState
 * flag and a disable flag. Index 1 draws navigation tabs for a title string only when its flag is
 * set. Both branches skip their group under the standard Compose change-flag rule.
 */
package app.offlinecache.ui;

import S.ButtonComposables;

import W.Composer;
import W.ComposerImpl;
import W.MutableState;

import app.navigation.NavigateAction;
import app.persistent.ComposableLambdaFactory;
import app.ui.common.UiHelpers;

import c3.NavController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ConditionalContentLambda implements Function2 {

    public final int index;
    public final boolean state;
    /**
     * Holds a MutableState of Boolean for index 0 and a NavController for index 1; the casts in
     * invoke depend on this pairing.
     */
    public final Object value;
    /**
     * Holds an AccountInfo for index 0 and a String title for index 1.
     */
    public final Object onAction;

    /**
     * Selects index 1, the navigation-tabs mode; z8 decides whether the tabs are drawn at all.
     */
    public ConditionalContentLambda(boolean z8, String str, NavController navController) {
        this.index = 1;
        this.state = z8;
        this.onAction = str;
        this.value = navController;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0:
                Composer composer = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer).isSkipping()) {
                    // The button is enabled only when the state holds true and the stored flag is
                    // false. State true with flag false enables it; a true flag disables it
                    // whatever the state holds. The same flag is passed to ActionButtonContent.
                    boolean booleanValue = (Boolean) ((MutableState) this.value).getValue();
                    boolean z8 = this.state;
                    ButtonComposables.iconButton((Function0) this.onAction, null, booleanValue && !z8, null, null, null, null, null, null, ComposableLambdaFactory.composableLambda(1904223535, new ActionButtonContent(z8, 0), composer), composer, 805306368, 506);
                    return Unit.INSTANCE;
                }
                ((ComposerImpl) composer).skipToGroupEnd();
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 11) != 2 || !((ComposerImpl) composer2).isSkipping()) {
                    // When the flag is false, nothing is emitted, yet the call still returns Unit
                    // normally.
                    if (this.state) {
                        UiHelpers.NavigationTabs((String) this.onAction, new NavigateAction((NavController) this.value, 0), null, composer2, 0);
                    }
                    return Unit.INSTANCE;
                }
                ((ComposerImpl) composer2).skipToGroupEnd();
                return Unit.INSTANCE;
        }
    }

    /**
     * Selects index 0, the icon-button mode. The AccountInfo must also be a Function0, because
     * invoke casts it to one for the click.
     */
    public ConditionalContentLambda(AccountInfo accountInfo, boolean z8, MutableState mutableState) {
        this.index = 0;
        this.state = z8;
        this.onAction = accountInfo;
        this.value = mutableState;
    }
}
