/*
 * Resumes AuthEventCollector.emit: invokeSuspend keeps the delivered value in result, flags label,
 * and returns emit's result directly. The savedCollector, savedFlow, savedList and savedOwner
 * fields are not touched here.
 */
package app.auth2;

import java.util.List;

import app.auth.AuthEventCollector;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;
import o6.c_2;

public final class FlowEmitSharedContinuation extends c_2 {
    public int label;
    public Object result;
    public AuthEventCollector savedCollector;
    public FlowCollector savedFlow;
    public List savedList;
    public ChatRepositoryImpl savedOwner;
    public final AuthEventCollector outer;

    public FlowEmitSharedContinuation(AuthEventCollector outer, Continuation completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Unlike the repository continuations, the value is not wrapped, so the suspension marker
        // and the final value both come back as they are.
        return this.outer.emit(null, this);
    }
}
