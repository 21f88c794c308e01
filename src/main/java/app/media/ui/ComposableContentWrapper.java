/*
 * Captures the arguments of one of two composable calls so they can be replayed later with only a
 * composer and a changed value. The String constructor sets variant 0, which calls
 * ChatComposables.uploadProgress. The i0.q_2 constructor sets variant 1, which calls
 * ChatUiKt.messageSkeleton. invoke casts its first argument to W.n_2, unboxes the second without
 * using it, and returns Unit.a.
 */
package app.media.ui;

import app.chat.ui2.ChatUiKt;
import app.ui.chat2.ChatComposables;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableContentWrapper implements Function2 {
    public final int variant;
    public final Object arg;
    public final boolean flag;
    /**
     * These are the stored changed bits. Each invoke sets their lowest bit and passes them through
     * W.d_2.V, so 4 becomes 5, and it ignores the bits given to invoke.
     */
    public final int changed;
    public final float value;

    public ComposableContentWrapper(float value, String text, boolean flag, int changed) {
        this.variant = 0;
        this.value = value;
        this.arg = text;
        this.flag = flag;
        this.changed = changed;
    }

    public ComposableContentWrapper(boolean flag, float value, i0.q_2 modifier, int changed) {
        this.variant = 1;
        this.flag = flag;
        this.value = value;
        this.arg = modifier;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        switch (this.variant) {
            case 0:
                W.n_2 composer = (W.n_2) composerObj;
                ((Integer) changedObj).intValue();
                int updateChangedFlags = W.d_2.V(this.changed | 1);
                float progress = this.value;
                ChatComposables.uploadProgress(progress, (String)this.arg, this.flag, composer, updateChangedFlags);
                return Unit.a;
            default:
                W.n_2 composer2 = (W.n_2) composerObj;
                ((Integer) changedObj).intValue();
                int updateChangedFlags2 = W.d_2.V(this.changed | 1);
                boolean shown = this.flag;
                float fraction = this.value;
                ChatUiKt.messageSkeleton(shown, fraction, (i0.q_2)this.arg, composer2, updateChangedFlags2);
                return Unit.a;
        }
    }
}
