/*
 * Keeps resumption state for the owner's traceStep call, with two strings and a timestamp besides
 * result and label. On resume it sets label's top bit and calls traceStep again with null
 * arguments and itself.
 */
package app.log;

import app.coroutines.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class TraceStepContinuation extends ContinuationBase {
    public String first;
    public String second;
    public Object result;
    public int label;
    public final TraceStepRunner owner;
    public long timestamp;

    public TraceStepContinuation(TraceStepRunner owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= 0x80000000;
        return owner.traceStep(null, null, this);
    }
}
