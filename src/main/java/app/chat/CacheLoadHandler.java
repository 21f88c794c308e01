/*
 * Handles one delivery of a post list for the feed. The list is always written into
 * FeedViewModel's UI state and render counts are logged under "cache", then at most one branch
 * runs. A non-empty list that arrives while isLoading is false sets isLoading, marks the state
 * CacheHit and logs cache.hit, cache.paint_ms and blank_screen_averted. An empty list that arrives
 * while neither isLoading nor isRefreshing is set sets isRefreshing and logs cache.miss. create
 * puts the list in L$0 of a new instance, and invoke runs the body at once; the body never
 * suspends.
 */
package app.chat;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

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

import app.log.DebugLog;
import app.log.LogCategory;

public final class CacheLoadHandler extends SuspendLambda implements Function2 {
    /**
     * View model whose state and flags this lambda reads and changes; create passes the same one
     * to every instance it makes.
     */
    public final FeedViewModel $feedStore;
    /**
     * The list passed to create, read back as the posts in invokeSuspend.
     */
    public Object L$0;

    public CacheLoadHandler(FeedViewModel feedViewModel, Continuation continuation) {
        super(2, continuation);
        this.$feedStore = feedViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        CacheLoadHandler cacheLoadHandler;
        cacheLoadHandler = new CacheLoadHandler(this.$feedStore, continuation);
        cacheLoadHandler.L$0 = obj;
        return cacheLoadHandler;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // A new instance per call keeps each delivery's list in its own L$0; a non-List argument
        // fails the cast here.
        CacheLoadHandler cacheLoadHandler = (CacheLoadHandler) create((List) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        cacheLoadHandler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwOnFailure(obj);
        List posts = (List) this.L$0;
        FeedViewModel feedViewModel = this.$feedStore;
        // Runs before the branch test, so even an empty list replaces the posts held in the state.
        feedViewModel.updateUiState(FeedUiState.copy$default(feedViewModel.getUiState(), posts, null, false, false, null, null, false, null, false, null, false, null, false, null, null, false, null, false, null, null, 1048574));
        FeedViewModel.logRenderCounts(feedViewModel, "cache");
        boolean hasPosts = !posts.isEmpty();
        Telemetry telemetry = feedViewModel.telemetry;
        // isLoading acts as a once-only guard because nothing in this method clears it. After the
        // first non-empty list, later lists still update the state but log nothing, and later
        // empty lists also skip the miss branch.
        if (hasPosts && !feedViewModel.isLoading) {
            feedViewModel.isLoading = true;
            long nowMillis = System.currentTimeMillis();
            long createdAt = feedViewModel.createdAtMillis;
            // Time since the view model's createdAtMillis: createdAtMillis 1000 and now 1350 give
            // 350 for the ms field; the int cast wraps a gap beyond Integer.MAX_VALUE
            // milliseconds.
            int elapsedMillis = (int) (nowMillis - createdAt);
            // Applies CacheHit on top of the state written above, which is re-read through
            // getUiState.
            feedViewModel.updateUiState(FeedUiState.copy$default(feedViewModel.getUiState(), null, null, false, false, null, null, false, null, false, null, false, null, false, null, null, false, null, false, CacheState.CacheHit, null, 786431));
            AnalyticsScreen analyticsScreen = AnalyticsScreen.CHAT_LIST;

            // Each event is logged as its name followed by its fields sorted by key.
            Map hitFields = MapUtil.mapOf(new Pair("screen", "feed"));
            String hitText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(hitFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
            String hitMessage = hitText.length() != 0 ? IntFieldAppender.concat("cache.hit", " ", hitText) : "cache.hit";
            Object hitLock = DebugLog.lock;
            DebugLog.log(LogCategory.NETWORK, hitMessage);

            Pair[] paintPairs = new Pair[2];
            paintPairs[0] = new Pair("screen", "feed");
            String elapsedText = String.valueOf(elapsedMillis);
            paintPairs[1] = new Pair("ms", elapsedText);
            Map paintFields = MapUtil.mapOfPairs(paintPairs);
            // Sorting by key puts ms before screen, so this event's fields come out in that order.
            String paintText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(paintFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
            // An empty joined text gives the bare event name with no trailing space.
            String paintMessage = paintText.length() != 0 ? IntFieldAppender.concat("cache.paint_ms", " ", paintText) : "cache.paint_ms";
            Object paintLock = DebugLog.lock;
            DebugLog.log(LogCategory.NETWORK, paintMessage);

            Map avertedFields = MapUtil.mapOf(new Pair("screen", "feed"));
            String avertedText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(avertedFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
            String avertedMessage = avertedText.length() != 0 ? IntFieldAppender.concat("blank_screen_averted", " ", avertedText) : "blank_screen_averted";
            Object avertedLock = DebugLog.lock;
            DebugLog.log(LogCategory.NETWORK, avertedMessage);
        } else if (posts.isEmpty() && !feedViewModel.isLoading && !feedViewModel.isRefreshing) {
            // Set before logging, so a second empty list does not log cache.miss again while the
            // flag stays set.
            feedViewModel.isRefreshing = true;
            AnalyticsScreen analyticsScreen = AnalyticsScreen.CHAT_LIST;
            Map missFields = MapUtil.mapOf(new Pair("screen", "feed"));
            String missText = CollectionsUtil.joinToString(CollectionsUtil.sortedWith(missFields.entrySet(), new SortComparator(5)), " ", null, null, new ModuleLambda(10), 30);
            String missMessage = missText.length() != 0 ? IntFieldAppender.concat("cache.miss", " ", missText) : "cache.miss";
            Object missLock = DebugLog.lock;
            DebugLog.log(LogCategory.NETWORK, missMessage);
        }
        return Unit.INSTANCE;
    }
}
