/*
 * Coroutine body that, when the cache flag is on, starts one live observation of the
 * cached_channels table in the view model's scope, then asks the view model to revalidate if its
 * list is empty or in error and nothing is loading. The view model's isPaused field serves as the
 * started marker, and lastRetryMillis records when observation began. Rows flow from the
 * SQLDelight query through mapToList, a J6.q_2 wrapping the cache, a J6.q_2 wrapping an
 * ObserverErrorLogger and a J6.o_2 holding a ChatListCacheHandler, and are collected by launchIn.
 */
package app.chat.ui3;

import app.cash.sqldelight.BaseTransacterImpl;
import app.cash.sqldelight.QueryKt;
import app.cash.sqldelight.coroutines.FlowQuery;

import androidx.lifecycle.ViewModelKt;

import app.cache.Cache;
import app.cache.queries.ColumnsFactory;
import app.chat.ChatListCacheHandler;
import app.chat.ChatListViewModel;
import app.chat.ObserverErrorLogger;
import app.chat.media.LambdaDispatcher;
import app.ui.common.UiHelpers;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.datetime.Clock;

public final class CachedChannelsObserver extends SuspendLambda implements Function2 {
    public final ChatListViewModel viewModel;

    public CachedChannelsObserver(ChatListViewModel viewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = viewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new CachedChannelsObserver(this.viewModel, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((CachedChannelsObserver) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwIfFailure(obj);
        ChatListViewModel chatListViewModel = this.viewModel;
        // Start observing the cached channel table only once.
        if (chatListViewModel.flags.isCacheEnabled() && !chatListViewModel.isPaused) {
            // The marker is set before the flow is built and launched, so a later run of this body
            // skips the block while collection goes on in the background.
            chatListViewModel.isPaused = true;
            // Epoch milliseconds from the kotlinx.datetime system clock.
            chatListViewModel.lastRetryMillis = Clock.System.INSTANCE.now().toEpochMilliseconds();
            Cache cache = chatListViewModel.channelCacheRepository;
            BaseTransacterImpl queries = cache.getQueries();
            ColumnsFactory columnsFactory = new ColumnsFactory();
            // Naming cached_channels as the query's table makes the driver re-run it whenever that
            // table changes; mapToList then emits the whole row list, newest last_message_at
            // first, each row mapped by a LambdaDispatcher over a ColumnsFactory, with the work
            // moved to Dispatchers.a.
            Flow channelsFlow = FlowQuery.mapToList(FlowQuery.toFlow(QueryKt.Query(1839466572, new String[]{"cached_channels"},
                    queries.getDriver(), "AppDb.sq", "observeChannels",
                    "SELECT cached_channels.id, cached_channels.name, cached_channels.description, cached_channels.type, cached_channels.member_count, cached_channels.online_count, cached_channels.unread_count, cached_channels.last_message_preview, cached_channels.last_message_sender, cached_channels.last_message_at, cached_channels.allow_text, cached_channels.allow_voice, cached_channels.allow_video, cached_channels.allow_reactions, cached_channels.can_send_text, cached_channels.dm_counterparty_id, cached_channels.dm_counterparty_avatar_url, cached_channels.avatar_emoji, cached_channels.cached_at FROM cached_channels ORDER BY last_message_at DESC",
                    new LambdaDispatcher(10, columnsFactory))), Dispatchers.a);
            J6.q_2 cachedFlow = new J6.q_2(channelsFlow, cache, 4);
            ObserverErrorLogger errorLogger = new ObserverErrorLogger(3, null, 0);
            J6.q_2 safeFlow = new J6.q_2(cachedFlow, errorLogger, 0);
            ChatListCacheHandler cacheHandler = new ChatListCacheHandler(chatListViewModel, null);
            J6.o_2 handledFlow = new J6.o_2(safeFlow, cacheHandler, 3);
            CoroutineScope coroutineScope = ViewModelKt.getViewModelScope(chatListViewModel);
            // launchIn returns at once and ties collection to viewModelScope, so it stops when the
            // view model is cleared.
            FlowKt.launchIn(handledFlow, coroutineScope);
        }
        // Runs on every invocation, whether or not the block above ran. Example: no channels, no
        // error and isLoading false calls revalidate; the same state with isLoading true skips it,
        // so no extra call is made while a load is under way.
        if ((chatListViewModel.getState().channels.isEmpty() || chatListViewModel.getState().error != null) && !chatListViewModel.getState().isLoading) {
            chatListViewModel.revalidate();
        }
        return Unit.INSTANCE;
    }
}
