/*
 * Back callback that reads the current function from the state and invokes it on each back press.
 * Updating the state changes the handler without registering a new callback.
 */
package compose;

import activity.BackCallbackBase;

import kotlin.jvm.functions.Function0;

import app.state.MutableState;
import state.State;

public final class EnabledBackCallback extends BackCallbackBase {
    public final State onBack;

    public EnabledBackCallback(boolean z, MutableState mutableState) {
        super(z);
        this.onBack = mutableState;
    }

    @Override
    public final void handleOnBackPressed() {
        ((Function0) this.onBack.getValue()).invoke();
    }
}
