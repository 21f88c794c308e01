/*
 * Resumes AuthRepositoryImpl.getPendingCredentials: invokeSuspend saves the delivered value, marks
 * label, and re-enters getPendingCredentials with itself as the continuation.
 */
package app.auth2;

import i6.m_2;
import kotlin.coroutines.Continuation;
import n6.a_2;
import o6.c_2;

public final class GetPendingCredentialsContinuation extends c_2 {
    public int label;
    public Object result;
    public final AuthRepositoryImpl outer;

    public GetPendingCredentialsContinuation(AuthRepositoryImpl outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit keeps the low bits, so a label of 2 becomes -2147483646.
        this.label |= Integer.MIN_VALUE;
        Object value = this.outer.getPendingCredentials(null, this);
        return value == a_2.COROUTINE_SUSPENDED ? value : new m_2(value);
    }
}
