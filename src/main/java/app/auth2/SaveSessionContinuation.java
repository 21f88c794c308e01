/*
 * Resumes AuthRepositoryImpl.saveSession: invokeSuspend records the value, flags label, and
 * returns saveSession's result directly, without wrapping it. The savedOwner and authResponse
 * fields are not touched here.
 */
package app.auth2;

import com.midedor.shared.domain.model.AuthResponse;

import kotlin.coroutines.Continuation;
import o6.c_2;

public final class SaveSessionContinuation extends c_2 {
    public int label;
    public Object result;
    public AuthRepositoryImpl savedOwner;
    public AuthResponse authResponse;
    public final AuthRepositoryImpl outer;

    public SaveSessionContinuation(AuthRepositoryImpl outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The low bits survive the OR, so 3 becomes -2147483645.
        this.label |= Integer.MIN_VALUE;
        return this.outer.saveSession(null, this);
    }
}
