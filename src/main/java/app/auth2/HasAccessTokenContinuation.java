/*
 * Resumes AuthRepositoryImpl.hasAccessToken: invokeSuspend stores the value, flags label, and
 * returns the method's result directly, without wrapping it.
 */
package app.auth2;

import kotlin.coroutines.Continuation;
import o6.c_2;

public final class HasAccessTokenContinuation extends c_2 {
    public int label;
    public Object result;
    public final AuthRepositoryImpl outer;

    public HasAccessTokenContinuation(AuthRepositoryImpl outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The lower bits stay, so 1 becomes -2147483647.
        this.label |= Integer.MIN_VALUE;
        return this.outer.hasAccessToken(this);
    }
}
