/*
 * Drag handler that adds each delta to a stored offset, clamps the sum to 0 through maxOffset, and
 * fires the feedback once when the offset first reaches triggerThreshold, latching triggeredState.
 */
package app.chat.ui3;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

public final class DragOffsetHandler implements Function2 {
    public final float maxOffset;
    public final W.e0_2 offsetState;
    public final w0.a_2 feedback;
    public final W.e0_2 triggeredState;
    public final float triggerThreshold;

    public DragOffsetHandler(float f, float f2, w0.a_2 feedback, W.e0_2 mutableState, W.e0_2 mutableState2) {
        this.maxOffset = f;
        this.triggerThreshold = f2;
        this.feedback = feedback;
        this.offsetState = mutableState;
        this.triggeredState = mutableState2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Only the second argument is used. Example: maxOffset 100, threshold 60, offset 50, delta
        // 20 gives 70 and fires; offset 90, delta 30 gives 100.
        float floatValue = ((Number) obj2).floatValue();
        W.e0_2 mutableState = this.offsetState;
        float f = ((Number) mutableState.getValue()).floatValue() + floatValue;
        float clamp = RangesKt.coerceIn(f, 0.0f, this.maxOffset);
        // Fire the feedback once when the drag first reaches the threshold.
        if (clamp >= this.triggerThreshold && !((Boolean) this.triggeredState.getValue()).booleanValue()) {
            ((w0.b_2) this.feedback).a(0);
            // Nothing here clears the flag, so feedback fires again only after other code resets
            // triggeredState.
            this.triggeredState.setValue(Boolean.TRUE);
        }
        mutableState.setValue(Float.valueOf(clamp));
        return Unit.INSTANCE;
    }
}
