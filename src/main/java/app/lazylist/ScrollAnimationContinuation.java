/*
 * Coroutine body that snaps the owner RootFrame using start and end when it runs, without
 * suspending. create copies the captured owner, start and end into a new instance for each launch.
 * invoke builds such an instance and runs invokeSuspend directly, returning Unit.
 */
package app.lazylist;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import z.b0_2;

public final class ScrollAnimationContinuation extends o6.h_2 implements Function2 {
    public final RootFrame owner;
    public final int start;
    public final int end;

    public ScrollAnimationContinuation(RootFrame owner, int start, int end, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ScrollAnimationContinuation(this.owner, this.start, this.end, continuation);
    }

    @Override
    public final Object invoke(Object param1, Object param2) {
        ScrollAnimationContinuation cont = (ScrollAnimationContinuation) create((b0_2) param1, (Continuation) param2);
        Unit result = Unit.INSTANCE;
        cont.invokeSuspend(result);
        return result;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        n6.a_2 coroutineSingletons = n6.a_2.COROUTINE_SUSPENDED;
        // y0.c_2.O gets the resume result before the snap runs.
        y0.c_2.O(result);
        this.owner.snapToPage(this.start, this.end);
        return Unit.INSTANCE;
    }
}
