/*
 * Handles one delivery of a channel list for the chat list screen. A non-empty list is written
 * into ChatListUiState with CacheHit, render counts are logged under "cache" and a cold start is
 * reported. While isForeground is false, a non-empty list also sets that flag and logs
 * cache.paint_ms, blank_screen_averted and cache.hit. An empty list leaves the state untouched and
 * logs cache.miss only while isForeground is false. create puts the list in L$0 of a new instance,
 * and invoke runs the body at once without suspending.
 */
package app.chat;

import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.datetime.Clock;

import coroutines.SuspendLambda;

import intrinsics.CoroutineSingletons;

import app.ui.common.UiHelpers;

import analytics.AnalyticsScreen;
import analytics.CacheState;

import telemetry.Telemetry;

import collections.CollectionsUtil;
import collections.MapUtil;

import text.IntFieldAppender;

import app.cache.queries.ModuleLambda;

import app.log.ColdStartReporter;
import app.log.DebugLog;
import app.log.LogCategory;

public final class ChatListCacheHandler extends SuspendLambda implements Function2 {
    /**
     * The channel list passed to create.
     */
    public Object L$0;
    public final ChatListViewModel this$0;

    public ChatListCacheHandler(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(2, continuation);
        this.this$0 = chatListViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ChatListCacheHandler chatListCacheHandler;
        chatListCacheHandler = new ChatListCacheHandler(this.this$0, continuation);
        chatListCacheHandler.L$0 = obj;
        return chatListCacheHandler;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each call gets its own instance; the argument must be a List.
        ChatListCacheHandler chatListCacheHandler = (ChatListCacheHandler) create((List) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        chatListCacheHandler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        boolean z7;
        long startMillis;
        AtomicBoolean atomicBoolean;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwOnFailure(obj);
        List channels = (List) this.L$0;
        if (!channels.isEmpty()) {
            ChatListViewModel chatListViewModel = this.this$0;
            // Only non-empty lists reach the state, so an empty delivery never wipes channels
            // already shown.
            chatListViewModel.setState(ChatListUiState.copy$default(chatListViewModel.getState(), channels, false, false, null, false, false, null, false, false, CacheState.CacheHit, 510));
            this.this$0.logRenderCounts("cache");
            atomicBoolean = ColdStartReporter.reported;
            // Called on every non-empty list, before the isForeground check and regardless of its
            // result, using the uptime clock rather than wall time.
            ColdStartReporter.reportColdStart(SystemClock.uptimeMillis());
            // isForeground limits the three events to one firing: it is set here and nothing in
            // this method clears it.
            if (!this.this$0.isForeground) {
                ChatListViewModel chatListViewModel2 = this.this$0;
                chatListViewModel2.isForeground = true;
                Pair[] paintPairs = new Pair[2];
                long jMillis = Clock.System.INSTANCE.now().toEpochMilliseconds();
                startMillis = chatListViewModel2.lastRetryMillis;
                // Wall-clock milliseconds since lastRetryMillis: lastRetryMillis 5000 and now 5420
                // give 420 for the ms field; the int cast wraps very large gaps.
                int elapsedMillis = (int) (jMillis - startMillis);
                AnalyticsScreen analyticsScreen = AnalyticsScreen.CHAT_LIST;
                paintPairs[0] = new Pair("screen", "chatlist");
                String elapsedText = String.valueOf(elapsedMillis);
                paintPairs[1] = new Pair("ms", elapsedText);
                Map paintFields = MapUtil.mapOfPairs(paintPairs);
                Telemetry telemetry = chatListViewModel2.telemetry;

                // Each event is logged as its name followed by its fields sorted by key.
                String paintText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(paintFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
                // Fields sort as ms then screen; an empty joined text would leave just the event
                // name.
                String paintMessage = paintText.length() != 0 ? IntFieldAppender.concat("cache.paint_ms", " ", paintText) : "cache.paint_ms";
                Object paintLock = DebugLog.lock;
                DebugLog.log(LogCategory.NETWORK, paintMessage);

                // Logged between paint and hit here, an order that differs from the feed's cache
                // handler.
                Map avertedFields = MapUtil.mapOf(new Pair("screen", "chatlist"));
                String avertedText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(avertedFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
                String avertedMessage = avertedText.length() != 0 ? IntFieldAppender.concat("blank_screen_averted", " ", avertedText) : "blank_screen_averted";
                Object avertedLock = DebugLog.lock;
                DebugLog.log(LogCategory.NETWORK, avertedMessage);

                Map hitFields = MapUtil.mapOf(new Pair("screen", "chatlist"));
                String hitText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(hitFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
                String hitMessage = hitText.length() != 0 ? IntFieldAppender.concat("cache.hit", " ", hitText) : "cache.hit";
                Object hitLock = DebugLog.lock;
                DebugLog.log(LogCategory.NETWORK, hitMessage);
            }
        } else {
            z7 = this.this$0.isForeground;
            // The flag is not set in this branch, so each empty list logs cache.miss again until a
            // non-empty list sets it.
            if (!z7) {
                ChatListViewModel chatListViewModel3 = this.this$0;
                AnalyticsScreen analyticsScreen = AnalyticsScreen.CHAT_LIST;
                Map missFields = MapUtil.mapOf(new Pair("screen", "chatlist"));
                Telemetry telemetry = chatListViewModel3.telemetry;
                String missText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(missFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
                String missMessage = missText.length() != 0 ? IntFieldAppender.concat("cache.miss", " ", missText) : "cache.miss";
                Object missLock = DebugLog.lock;
                DebugLog.log(LogCategory.NETWORK, missMessage);
            }
        }
        return Unit.INSTANCE;
    }
}
