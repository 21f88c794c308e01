/*
 * Suspend lambda that clears the database behind the captured view model's channelCacheRepository.
 * invoke casts the CoroutineScope argument and create then drops it; the body runs at once without
 * suspending.
 */
package app.chat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import coroutines.SuspendLambda;

import intrinsics.CoroutineSingletons;

import app.ui.common.UiHelpers;

public final class ClearCacheTask extends SuspendLambda implements Function2 {
    public final ChatListViewModel this$0;

    public ClearCacheTask(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(2, continuation);
        this.this$0 = chatListViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ClearCacheTask(this.this$0, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ClearCacheTask clearCacheTask = (ClearCacheTask) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        clearCacheTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwOnFailure(obj);
        // Any Exception from getDatabase or clear is discarded, so the task still returns Unit and
        // callers get no sign that the clear failed; an Error is not caught.
        try {
            this.this$0.channelCacheRepository.getDatabase().clear();
        } catch (Exception unused) {
        }
        return Unit.INSTANCE;
    }
}
