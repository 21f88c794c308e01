/*
 * Resumes AuthRepositoryImpl.refreshSession: invokeSuspend keeps the delivered value, flags label,
 * and calls refreshSession again with itself. The savedToken, savedValue and savedLong fields are
 * not read in this class.
 */
package app.auth2;

import i6.m_2;
import kotlin.coroutines.Continuation;
import n6.a_2;
import o6.c_2;

public final class RefreshSessionContinuation extends c_2 {
    public int label;
    public Object result;
    public Object savedToken;
    public Object savedValue;
    public long savedLong;
    public final AuthRepositoryImpl outer;

    public RefreshSessionContinuation(AuthRepositoryImpl outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object value = this.outer.refreshSession(this);
        // If refreshSession did not suspend, its value is wrapped in a new m_2 before it is
        // returned.
        return value == a_2.COROUTINE_SUSPENDED ? value : new m_2(value);
    }
}
