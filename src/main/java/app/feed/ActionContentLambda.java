/*
 * Renders one of four pieces of action content into the composer passed to invoke. The branch is
 * fixed by the index each static instance was built with. Indexes 0 to 2 call I0.b with the labels
 * "Закрыть" (Close), "Полный экран" (Full screen) and "Отправить" (Send), the last two with size
 * modifiers of 28 and 18. Index 3 passes the placeholder "Написать комментарий..." (Write a
 * comment...) to a3_2.b. ComposableSlots and DialogSlots wrap these instances.
 */
package app.feed;

import S.I0;
import S.a3_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActionContentLambda implements Function2 {
    public static final ActionContentLambda closeAction = new ActionContentLambda(0);
    public static final ActionContentLambda fullScreenAction = new ActionContentLambda(1);
    public static final ActionContentLambda sendAction = new ActionContentLambda(2);
    public static final ActionContentLambda commentAction = new ActionContentLambda(3);
    /**
     * Only 0, 1 and 2 have their own branch; 3 and any other value reach the default branch and
     * render the comment placeholder.
     */
    public final int index;

    public ActionContentLambda(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        switch (this.index) {
            case 0: {
                W.n_2 composer = (W.n_2) composerArg;
                // Skips recomposition when nothing changed.
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    I0.b(a.a_2.q(), "Закрыть", null, p0.t_2.c, composer, 3120, 4);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 1: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // Unlike case 0, this passes a modifier sized 28 and the color from p0.t_2.c
                    // called with p0.t_2.c and 0.85f, rather than p0.t_2.c itself.
                    I0.b(C6.n_2.w(), "Полный экран", androidx.compose.foundation.layout.d_2.k(i0.n_2.b, 28), p0.t_2.c(p0.t_2.c, 0.85f), composer, 3504, 0);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            case 2: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    I0.b(j6.z_2.z(), "Отправить", androidx.compose.foundation.layout.d_2.k(i0.n_2.b, 18), p0.t_2.c, composer, 3504, 0);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
            default: {
                W.n_2 composer = (W.n_2) composerArg;
                if ((((Number) changed).intValue() & 11) != 2 || !((W.s) composer).E()) {
                    // Only the text and a size of 14 are set; the remaining arguments are left at
                    // null, 0 or false.
                    a3_2.b("Написать комментарий...", null, 0L, a7.l_2.E(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
                } else {
                    ((W.s) composer).T();
                }
                return Unit.a;
            }
        }
    }
}
