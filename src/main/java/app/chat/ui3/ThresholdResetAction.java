/*
 * Release action that runs onExceeded only when the slider value is strictly above threshold, then
 * always zeroes the slider and sets visibleState to false.
 */
package app.chat.ui3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ThresholdResetAction implements Function0 {
    public final Function0 onExceeded;
    public final W.e0_2 sliderValueState;
    public final float threshold;
    public final W.e0_2 visibleState;

    public ThresholdResetAction(float f, Function0 function0, W.e0_2 mutableState, W.e0_2 mutableState2) {
        this.threshold = f;
        this.onExceeded = function0;
        this.sliderValueState = mutableState;
        this.visibleState = mutableState2;
    }

    @Override
    public final Object invoke() {
        // Strict comparison: with threshold 0.5, a value of 0.5 does not fire and 0.6 does.
        if (((Number) this.sliderValueState.getValue()).floatValue() > this.threshold) {
            this.onExceeded.invoke();
        }
        // The reset comes after the callback, so onExceeded can still read the old value from the
        // state.
        this.sliderValueState.setValue(Float.valueOf(0.0f));
        this.visibleState.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
