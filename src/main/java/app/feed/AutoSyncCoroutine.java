/*
 * Coroutine body that asks the feed view model to load its next page, but only when the UI state
 * has a nextCursor and hasMore is true. invoke builds a fresh instance through create and runs
 * invokeSuspend at once. invokeSuspend never suspends: it hands a FeedPageLoadJob for the scope
 * from a0_2.j(viewModel) to A.r and returns Unit.
 */
package app.feed;

import app.chat.FeedPageLoadJob;
import app.chat.FeedViewModel;

import G6.A;

import androidx.lifecycle.a0_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class AutoSyncCoroutine extends o6.h_2 implements Function2 {
    public final FeedViewModel viewModel;

    public AutoSyncCoroutine(FeedViewModel feedViewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = feedViewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AutoSyncCoroutine(this.viewModel, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // A new instance per call ties each run to its own completion continuation.
        AutoSyncCoroutine autoSyncCoroutine = (AutoSyncCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.a;
        autoSyncCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        n6.a_2 suspended = n6.a_2.COROUTINE_SUSPENDED;
        y0.c_2.O(result);
        FeedViewModel feedViewModel = this.viewModel;
        String cursor = feedViewModel.getUiState().nextCursor;
        // Loads the next page only when a cursor exists and more items are available.
        if (cursor != null && feedViewModel.getUiState().hasMore) {
            // The flag is read once and passed by value to the job, so a later change to it does
            // not reach a load already started.
            boolean cacheOn = feedViewModel.flags.isEnabled();
            A.r(a0_2.j(feedViewModel), null, null, new FeedPageLoadJob(feedViewModel, cursor, cacheOn, null), 3);
        }
        return Unit.a;
    }
}
