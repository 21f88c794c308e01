/*
 * Keeps resumption state for the owner's currentTraceTag call. On resume it stores the result,
 * sets label's top bit and calls currentTraceTag again, passing itself.
 */
package app.log;

import app.coroutines.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class CurrentTraceTagContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final TraceStepRunner owner;

    public CurrentTraceTagContinuation(TraceStepRunner owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= 0x80000000;
        return owner.currentTraceTag(this);
    }
}
