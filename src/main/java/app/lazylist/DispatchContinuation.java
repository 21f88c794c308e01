/*
 * Suspension state for RootFrame.scroll, whose fields keep locals across suspension. invokeSuspend
 * saves the result, sets label's sign bit to mark a resume, and re-enters scroll with this
 * continuation.
 */
package app.lazylist;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import x.h0_2;

public final class DispatchContinuation extends o6.c_2 {
    public final RootFrame host;
    public RootFrame owner;
    public h0_2 measureScope;
    public Function2 block;
    public Object result;
    public int label;

    public DispatchContinuation(RootFrame host, Continuation continuation) {
        super(continuation);
        this.host = host;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.host.scroll(null, null, this);
    }
}
