/*
 * Resumes AuthEventCollector.emit: invokeSuspend stores the value, flags label, and returns
 * whatever emit gives back, without wrapping it.
 */
package app.auth2;

import app.auth.AuthEventCollector;
import kotlin.coroutines.Continuation;
import o6.c_2;

public final class FlowEmitDirectContinuation extends c_2 {
    public int label;
    public Object result;
    public final AuthEventCollector outer;

    public FlowEmitDirectContinuation(AuthEventCollector outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit is added while the lower bits stay, so 2 becomes -2147483646.
        this.label |= Integer.MIN_VALUE;
        return this.outer.emit(null, this);
    }
}
