/*
 * Coroutine body that writes an int target into a state holder and sets a second holder to true,
 * but only when the stored int differs from the target. create copies the captured target and
 * holders into a new instance for each run, and invoke runs that instance's invokeSuspend at once.
 */
package app.media.ui;

import W.e0_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Sets the state to the target value and raises the flag when the two differ.
 */
public final class IntStateUpdater extends o6.h_2 implements Function2 {
    public final e0_2 flag;
    public final e0_2 state;
    public final int target;

    public IntStateUpdater(int target, e0_2 state, e0_2 flag, Continuation continuation) {
        super(2, continuation);
        this.target = target;
        this.state = state;
        this.flag = flag;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new IntStateUpdater(this.target, this.state, this.flag, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((IntStateUpdater) create((CoroutineScope)obj, (Continuation)obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        n6.a_2 coroutineSingletons = n6.a_2.COROUTINE_SUSPENDED;
        y0.c_2.O(obj);
        int intValue = ((Number) this.state.getValue()).intValue();
        int targetValue = this.target;
        // For example, state 3 with target 5 sets state to 5 and flag to true, while target 3
        // touches neither holder.
        if (targetValue != intValue) {
            this.state.setValue(targetValue);
            this.flag.setValue(Boolean.TRUE);
        }
        return Unit.a;
    }
}
