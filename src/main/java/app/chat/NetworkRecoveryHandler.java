package app.chat;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.midedor.app.monitoring.MediaUploadBreadcrumbs;
import com.midedor.app.viewmodel.ChatListViewModel;

/**
 * Reacts to a boolean signal. Only true logs, refreshes if stale and reconnects the web socket;
 * false does nothing.
 */
public final class NetworkRecoveryHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ChatListViewModel $store;
    public boolean Z$0;

    public NetworkRecoveryHandler(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(2, continuation);
        this.$store = chatListViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        NetworkRecoveryHandler networkRecoveryHandler;
        networkRecoveryHandler = new NetworkRecoveryHandler(this.$store, continuation);
        // Unboxes the argument, so a null here throws before the block ever runs.
        networkRecoveryHandler.Z$0 = ((Boolean) obj).booleanValue();
        return networkRecoveryHandler;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        NetworkRecoveryHandler networkRecoveryHandler = (NetworkRecoveryHandler) create(Boolean.valueOf(((Boolean) obj).booleanValue()), (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        networkRecoveryHandler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        boolean recovered = this.Z$0;
        if (recovered) {
            Context context = MediaUploadBreadcrumbs.INSTANCE.getAppContext();
            MediaUploadBreadcrumbs.INSTANCE.record("net.recovered \u2192 silentRefresh + ws.connect", MapsKt.emptyMap());
            ChatListViewModel chatListViewModel = this.$store;
            // Refresh is asked for before the socket reconnect, and both happen again on every
            // true value.
            chatListViewModel.silentRefresh();
            chatListViewModel.getWebSocketManager().connect();
        }
        return Unit.INSTANCE;
    }
}
