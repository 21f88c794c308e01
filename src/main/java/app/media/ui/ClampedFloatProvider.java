/*
 * Wraps a float as a no-argument function: invoke passes the value with the bounds 0 and 1 to
 * z_2.o and returns that result as an Object.
 */
package app.media.ui;

import j6.z_2;

import kotlin.jvm.functions.Function0;

// Supplies the value clamped to the range 0..1.
public final class ClampedFloatProvider implements Function0 {
    public final int variant;
    public final float value;

    public ClampedFloatProvider(int variant, float value) {
        this.variant = variant;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // Both branches make the same call, so variant never changes the result.
        switch (this.variant) {
            case 0:
                return z_2.o(this.value, 0.0f, 1.0f);
            default:
                return z_2.o(this.value, 0.0f, 1.0f);
        }
    }
}
