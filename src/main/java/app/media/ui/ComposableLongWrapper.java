/*
 * Replays a MediaViewsKt.durationLabel call with the captured text and time once a W.n_2 composer
 * is supplied, and returns Unit.a. The changed value given to invoke is unboxed but ignored in
 * favour of the stored one.
 */
package app.media.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableLongWrapper implements Function2 {
    public final int variant;
    public final long time;
    public final String text;
    public final int changed;

    /**
     * The parameter order differs from the field order: changed comes first and text last. Both
     * variants make the same call.
     */
    public ComposableLongWrapper(int changed, int variant, long time, String text) {
        this.variant = variant;
        this.text = text;
        this.time = time;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        W.n_2 composer = (W.n_2) composerObj;
        ((Integer) changedObj).intValue();
        switch (this.variant) {
            case 0:
                int updateChangedFlags = W.d_2.V(this.changed | 1);
                long duration = this.time;
                MediaViewsKt.durationLabel(this.text, duration, composer, updateChangedFlags);
                return Unit.a;
            default:
                int updateChangedFlags2 = W.d_2.V(this.changed | 1);
                long duration2 = this.time;
                MediaViewsKt.durationLabel(this.text, duration2, composer, updateChangedFlags2);
                return Unit.a;
        }
    }
}
