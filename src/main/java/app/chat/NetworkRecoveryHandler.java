/*
 * Reacts to a Boolean connectivity signal for ChatListViewModel. On true it records a breadcrumb,
 * runs silentRefresh and then connects the web socket manager; on false it does nothing. create
 * unboxes the argument into recovered on a new instance, and invoke runs the body at once and
 * returns Unit.
 */
package app.chat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.midedor.app.monitoring.MediaUploadBreadcrumbs;
import com.midedor.app.viewmodel.ChatListViewModel;

public final class NetworkRecoveryHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ChatListViewModel chatListViewModel;
    public boolean recovered;

    public NetworkRecoveryHandler(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(2, continuation);
        this.chatListViewModel = chatListViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        NetworkRecoveryHandler networkRecoveryHandler = new NetworkRecoveryHandler(this.chatListViewModel, continuation);
        // Unboxing throws NullPointerException for null and ClassCastException for a non-Boolean
        // argument.
        networkRecoveryHandler.recovered = ((Boolean) obj).booleanValue();
        return networkRecoveryHandler;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        NetworkRecoveryHandler networkRecoveryHandler = (NetworkRecoveryHandler) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        networkRecoveryHandler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        if (this.recovered) {
            MediaUploadBreadcrumbs.INSTANCE.record("net.recovered \u2192 silentRefresh + ws.connect", MapsKt.emptyMap());
            // The refresh starts before the socket connect, the same order the breadcrumb text
            // records.
            chatListViewModel.silentRefresh();
            chatListViewModel.getWebSocketManager().connect();
        }
        return Unit.INSTANCE;
    }
}
