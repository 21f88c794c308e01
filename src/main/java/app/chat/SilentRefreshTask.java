/*
 * Suspend lambda that calls refreshIfStale on the captured ChatListViewModel, leaving the decision
 * whether to refresh to that method. invoke casts its Unit argument and otherwise ignores it, and
 * the body runs at once without suspending.
 */
package app.chat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import coroutines.SuspendLambda;

import intrinsics.CoroutineSingletons;

import app.ui.common.UiHelpers;

public final class SilentRefreshTask extends SuspendLambda implements Function2 {
    public final ChatListViewModel $store;

    public SilentRefreshTask(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(2, continuation);
        this.$store = chatListViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SilentRefreshTask(this.$store, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The cast accepts null or Unit and throws ClassCastException for anything else; create
        // drops the value either way.
        SilentRefreshTask silentRefreshTask = (SilentRefreshTask) create((Unit) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        silentRefreshTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwOnFailure(obj);
        this.$store.refreshIfStale();
        return Unit.INSTANCE;
    }
}
