/*
 * Passes chat events from a flow into a ChatRepositoryImpl. Each emitted value is cast to
 * ChatEvent and given to the owner's channelStore first, then to the static handleEvent. The
 * collector then reports either that handleEvent suspended or that it finished.
 */
package app.auth2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

import app.chat.ws.ChatEvent;
import n6.a_2;

public final class SwitchingFlowCollector implements FlowCollector {
    public final int kind;
    public final ChatRepositoryImpl owner;

    public SwitchingFlowCollector(ChatRepositoryImpl owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object emit(Object obj, Continuation $completion) {
        switch (this.kind) {
            case 0:
                // A value that is not a ChatEvent throws ClassCastException here, before
                // channelStore sees it.
                ChatEvent event = (ChatEvent) obj;
                ChatRepositoryImpl repository = this.owner;
                repository.channelStore.handle(event);
                Object outcome = ChatRepositoryImpl.handleEvent(repository, event, $completion);
                // Unit is returned only when handleEvent finished without suspending; otherwise
                // the suspension marker is passed back to the caller.
                return outcome == a_2.COROUTINE_SUSPENDED ? outcome : Unit.INSTANCE;
            default:
                ChatEvent event2 = (ChatEvent) obj;
                ChatRepositoryImpl repository2 = this.owner;
                repository2.channelStore.handle(event2);
                Object outcome2 = ChatRepositoryImpl.handleEvent(repository2, event2, $completion);
                return outcome2 == a_2.COROUTINE_SUSPENDED ? outcome2 : Unit.INSTANCE;
        }
    }
}
