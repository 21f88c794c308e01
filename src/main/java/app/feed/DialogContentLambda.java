/*
 * Renders one of eight pieces of dialog and search content into the composer, picking the branch
 * by index and the colors from the AppColors given at construction. Index 0 shows the placeholder
 * "Поиск по постам..." (Search posts...) in hintColor, and 1 to 3 call I0.b tinted with textColor
 * or iconColor. Index 4 shows "Опишите детали" (Describe the details). Indexes 5 to 7 show the
 * personal-data consent text, the "Выйти из аккаунта?" (Log out of account?) prompt and the
 * warning that refusing consent logs the user out. Unlike ActionContentLambda, instances are not
 * static, so each carries its own palette.
 */
package app.feed;

import app.ui.screens.AppColors;

import S.I0;
import S.a3_2;
import S.h3_2;
import S.i3_2;

import P0.J_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DialogContentLambda implements Function2 {
    public final int index;
    /**
     * Named uiState but holds the palette; every branch takes its color from whichever AppColors
     * this instance was built with.
     */
    public final AppColors uiState;

    /**
     * Takes the colors first and the index second, the reverse of the field order.
     */
    public DialogContentLambda(AppColors appColors, int index) {
        this.index = index;
        this.uiState = appColors;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        switch (this.index) {
            case 0: {
                W.n_2 composer = (W.n_2) composerArg;
                // Skips recomposition when nothing changed.
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // Same size 14 as case 4; the two differ in color, hintColor here against
                    // textColor there.
                    long fontSize = a7.l_2.E(14);
                    AppColors appColors = this.uiState;
                    a3_2.b("Поиск по постам...", null, appColors.hintColor, fontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 1: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // Passes null as the label, unlike case 2, which labels its call "Очистить"
                    // (Clear); the modifier size is 20 here against 18 in case 2.
                    I0.b(a7.d_2.z(), null, androidx.compose.foundation.layout.d_2.k(i0.n_2.b, 20), this.uiState.textColor, composer, 432, 0);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 2: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    I0.b(a.a_2.q(), "Очистить", androidx.compose.foundation.layout.d_2.k(i0.n_2.b, 18), this.uiState.textColor, composer, 432, 0);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 3: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // The only branch using iconColor, with a null label and a null modifier.
                    I0.b(E6.n_2.f0(), null, null, this.uiState.iconColor, composer, 48, 4);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 4: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    a3_2.b("Опишите детали", null, this.uiState.textColor, a7.l_2.E(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 5: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // The style comes from the composer's current i3_2.a value (field h), and the
                    // size argument is 0L instead of the 14 used by cases 0 and 4.
                    J_2 textStyle = ((h3_2) ((W.s) composer).l(i3_2.a)).h;
                    AppColors appColors = this.uiState;
                    a3_2.b("Согласие на обработку расширенной категории ПДн (ст. 10 ФЗ-152)", null, appColors.linkColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 6, 0, 65530);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 6: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    J_2 textStyle = ((h3_2) ((W.s) composer).l(i3_2.a)).h;
                    AppColors appColors = this.uiState;
                    a3_2.b("Выйти из аккаунта?", null, appColors.linkColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 6, 0, 65530);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            // Reached for index 7 and for any value outside 0 to 6.
            default: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // Reads field k rather than h, so this warning can be styled apart from the
                    // consent and logout texts, and it uses textColor instead of linkColor.
                    J_2 textStyle = ((h3_2) ((W.s) composer).l(i3_2.a)).k;
                    AppColors appColors = this.uiState;
                    a3_2.b("Без согласия использование приложения невозможно. Если вы откажетесь, вы будете выведены из аккаунта.", null, appColors.textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 6, 0, 65530);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
        }
    }
}
