/*
 * Coroutine body that copies the canDmAdmin flag from a captured AuthUiState into the
 * ChatListViewModel's state. A call to invoke goes through create to get a fresh instance holding
 * the same view model and settings, then runs invokeSuspend, which swaps in a copied state and
 * finishes without suspending.
 */
package app.chat.ui3;

import app.chat.AuthUiState;
import app.chat.ChatListUiState;
import app.chat.ChatListViewModel;
import app.ui.common.UiHelpers;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ApplyDmAdminUpdate extends SuspendLambda implements Function2 {
    public final AuthUiState settings;
    public final ChatListViewModel viewModel;

    public ApplyDmAdminUpdate(ChatListViewModel viewModel, AuthUiState authUiState, Continuation continuation) {
        super(2, continuation);
        this.viewModel = viewModel;
        this.settings = authUiState;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new ApplyDmAdminUpdate(this.viewModel, this.settings, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The receiver is handed to create, which does not keep it, so the result depends only on
        // the captured view model and settings.
        return ((ApplyDmAdminUpdate) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwIfFailure(obj);
        // In the copy below, 895 is 1023 with only the 128 bit clear; that bit lines up with the
        // eighth argument after the state, which carries canDmAdmin, and the other literal
        // arguments sit in slots whose bits are set.
        ChatListViewModel chatListViewModel = this.viewModel;
        // The mask keeps every field of the current state except the admin DM flag.
        chatListViewModel.setState(ChatListUiState.copy$default(chatListViewModel.getState(), null, false, false, null, false, false, null, this.settings.canDmAdmin, false, null, 895));
        return Unit.INSTANCE;
    }
}
