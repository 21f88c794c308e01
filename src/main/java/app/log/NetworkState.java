/*
 * Shared network status. The offline state starts false and is also exposed read-only as
 * offlineFlow; the HTTP interceptor sets it after each response or transport failure.
 */
package app.log;

import app.analytics.AnalyticsScreen;
import app.flow.AppScope;
import app.flow.StateFlows;
import app.flow.StateHolder;

import kotlin.jvm.functions.Function1;

public abstract class NetworkState {
    public static final AppScope offline = StateFlows.create(Boolean.FALSE);
    public static long lastUpdateMillis = -8000L;
    public static volatile Function1 onChange;
    public static final StateHolder offlineFlow = StateFlows.readOnly(offline);
    public static volatile AnalyticsScreen currentScreen = AnalyticsScreen.CHAT_LIST;
}
