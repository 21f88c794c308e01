/*
 * Click action whose branch is chosen by kind. Kinds 0, 1 and 2 behave alike: they call a(0) on
 * target as a w0.b_2 and put the payload Channel into selectedState; any other kind sets
 * selectedState to false and passes the payload Message's id, as a string, to target as a
 * Function1. Target and payload must match the kind, or the casts throw ClassCastException.
 */
package app.chat.ui3;

import com.midedor.shared.domain.model.Channel;
import com.midedor.shared.domain.model.Message;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SelectChannelAction2 implements Function0 {
    public final int kind;
    public final Object payload;
    public final W.e0_2 selectedState;
    public final Object target;

    public SelectChannelAction2(Object target, Object payload, W.e0_2 mutableState, int i) {
        this.kind = i;
        this.target = target;
        this.payload = payload;
        this.selectedState = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((w0.b_2) this.target).a(0);
                this.selectedState.setValue((Channel) this.payload);
                return Unit.INSTANCE;
            case 1:
                ((w0.b_2) this.target).a(0);
                this.selectedState.setValue((Channel) this.payload);
                return Unit.INSTANCE;
            case 2:
                ((w0.b_2) this.target).a(0);
                this.selectedState.setValue((Channel) this.payload);
                return Unit.INSTANCE;
            default:
                // Cleared before the callback runs, so the callback already sees it false.
                this.selectedState.setValue(Boolean.FALSE);
                String string = ((Message) this.payload).getId().toString();
                ((Function1) this.target).invoke(string);
                return Unit.INSTANCE;
        }
    }
}
