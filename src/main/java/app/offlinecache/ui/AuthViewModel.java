/*
 * Coroutine body that signs the given ProfileViewModel out. Each run goes through invoke, which
 * uses create to build a fresh instance bound to the same owner and then starts it. invokeSuspend
 * finishes in one step, with no suspension point, and returns Unit.
 */
package app.offlinecache.ui;

import app.chat.ProfileViewModel;
import app.ui.common.UiHelpers;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import n6.CoroutineSingletons;
import o6.SuspendLambda;

public final class AuthViewModel extends SuspendLambda implements Function2 {
    public final ProfileViewModel owner;

    public AuthViewModel(ProfileViewModel profileViewModel, Continuation continuation) {
        super(2, continuation);
        this.owner = profileViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AuthViewModel(this.owner, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a CoroutineScope and the second a Continuation, or the casts
        // throw ClassCastException before any work runs.
        return ((AuthViewModel) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Sign-out runs only if this check on the resumed value returns normally; if it throws,
        // signOut is never reached.
        UiHelpers.throwIfFailure(obj);
        this.owner.signOut();
        return Unit.INSTANCE;
    }
}
