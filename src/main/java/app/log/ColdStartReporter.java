/*
 * Sends one cold-start performance entry per process to entrySink. The entry carries the time from
 * processStartUptimeMs to the caller's nowMs and the network type from networkTypeProvider.
 */
package app.log;

import com.midedor.shared.jobs.metrics.ClientPerfEntry;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public abstract class ColdStartReporter {
    public static volatile long processStartUptimeMs;
    public static volatile Function1<ClientPerfEntry, Unit> entrySink;
    public static final AtomicBoolean reported = new AtomicBoolean(false);
    public static volatile Function0<String> networkTypeProvider = NullStringProvider.INSTANCE;

    public static void reportColdStart(long nowMs) {
        if (processStartUptimeMs <= 0L) return; // not started yet
        Function1<ClientPerfEntry, Unit> sink = entrySink;
        if (sink == null) return; // sink not wired yet, drop silently
        // The flag is claimed only after both guards pass, so a call made before setup does not
        // use up the single report. Among concurrent callers, one wins.
        if (!reported.compareAndSet(false, true)) return;

        // Clamped to 0..600000 ms before the int cast. For example, start 1000 and now 4500 give
        // 3500, and a now below start gives 0.
        int durationMs = (int) Math.max(0L, Math.min(nowMs - processStartUptimeMs, 600_000L));
        String network = networkTypeProvider.invoke();

        sink.invoke(new ClientPerfEntry(
                "coldStart",
                "android",
                null,
                network,
                durationMs,
                null,
                null,
                null,
                null,
                true));
    }
}
