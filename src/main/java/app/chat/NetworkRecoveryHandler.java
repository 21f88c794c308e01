package app.chat;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import coroutines.SuspendLambda;

import intrinsics.CoroutineSingletons;

import app.ui.common.UiHelpers;

import app.log.EventLog;

import collections.EmptyMap;

/**
 * Reacts to a boolean signal. Only true logs, refreshes if stale and reconnects the web socket;
 * false does nothing.
 */
public final class NetworkRecoveryHandler extends SuspendLambda implements Function2 {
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
        UiHelpers.throwOnFailure(obj);
        boolean recovered = this.Z$0;
        if (recovered) {
            Context context = EventLog.appContext;
            EventLog.log("net.recovered \u2192 silentRefresh + ws.connect", EmptyMap.INSTANCE);
            ChatListViewModel chatListViewModel = this.$store;
            // Refresh is asked for before the socket reconnect, and both happen again on every
            // true value.
            chatListViewModel.refreshIfStale();
            chatListViewModel.webSocketManager.connect();
        }
        return Unit.INSTANCE;
    }
}
