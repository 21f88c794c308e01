/*
 * Suspend lambda that hands its captured Context to ScreenHelpers.wipeSessionMedia. invoke casts
 * the CoroutineScope argument but does not keep it, since create builds the new instance from the
 * Context alone.
 */
package app.chat;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import coroutines.SuspendLambda;

import intrinsics.CoroutineSingletons;

import app.ui.common.UiHelpers;

import app.property.ScreenHelpers;

public final class ContextInitTask extends SuspendLambda implements Function2 {
    /**
     * Captured when the lambda is built and copied to every instance create makes.
     */
    public final Context $context;

    public ContextInitTask(Context context, Continuation continuation) {
        super(2, continuation);
        this.$context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ContextInitTask(this.$context, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ContextInitTask contextInitTask = (ContextInitTask) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        contextInitTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwOnFailure(obj);
        // Unlike ClearCacheTask there is no try here, so anything this call throws escapes from
        // invokeSuspend and from invoke.
        ScreenHelpers.wipeSessionMedia(this.$context);
        return Unit.INSTANCE;
    }
}
