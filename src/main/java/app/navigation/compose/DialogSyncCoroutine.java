/*
 * Coroutine body that prunes a dialog navigator's state. For each entry in the observed set, it
 * removes that entry from the navigator state unless the entry is still on the back stack or is
 * listed in keepSet. create builds a new instance per launch that captures the same state,
 * navigator and keep list. invoke then runs invokeSuspend directly and returns Unit, because the
 * body contains no suspension point.
 */
package app.navigation.compose;

import coroutines.SuspendLambda;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import nav.NavBackStackEntry;
import nav.StatefulNavigator;

import snapshot.StateList;

import app.state.MutableState;
import state.State;

import app.ui.common.UiHelpers;

public final class DialogSyncCoroutine extends SuspendLambda implements Function2 {
    public final State backStackFlow;
    public final DialogNavigator navigator;
    public final StateList keepSet;

    public DialogSyncCoroutine(MutableState mutableState, DialogNavigator dialogNavigator, StateList stateList, Continuation continuation) {
        super(2, continuation);
        this.backStackFlow = mutableState;
        this.navigator = dialogNavigator;
        this.keepSet = stateList;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // A new instance per call gives each run its own continuation while sharing the three
        // captured objects.
        return new DialogSyncCoroutine((MutableState) this.backStackFlow, this.navigator, this.keepSet, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        DialogSyncCoroutine coroutine = (DialogSyncCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        UiHelpers.throwIfFailure(obj);
        // Remove entries that are neither on the back stack nor kept.
        for (NavBackStackEntry navBackStackEntry : (Set<NavBackStackEntry>) this.backStackFlow.getValue()) {
            StatefulNavigator current = this.navigator;
            // An entry survives if either list holds it. For example, with observed {A, B, C},
            // back stack [A] and keepSet [B], only C is removed.
            if (!((List) current.getState().backStackState.flow.getValue()).contains(navBackStackEntry) && !this.keepSet.contains(navBackStackEntry)) {
                current.getState().removeEntry(navBackStackEntry);
            }
        }
        return Unit.INSTANCE;
    }
}
