/*
 * Resumes the static ChatRepositoryImpl.handleEvent, passing outer as its first argument and this
 * object as the continuation. The result is returned without wrapping, and the savedOwner and
 * savedValue fields are not touched here.
 */
package app.auth2;

import app.chat.ws.PermissionsUpdated;
import kotlin.coroutines.Continuation;
import o6.c_2;

public final class HandleEventContinuation extends c_2 {
    public int label;
    public Object result;
    public ChatRepositoryImpl savedOwner;
    public PermissionsUpdated savedValue;
    public final ChatRepositoryImpl outer;

    public HandleEventContinuation(ChatRepositoryImpl outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in Integer.MIN_VALUE sets only the sign bit, so a label of 2 becomes -2147483646.
        this.label |= Integer.MIN_VALUE;
        return ChatRepositoryImpl.handleEvent(this.outer, null, this);
    }
}
