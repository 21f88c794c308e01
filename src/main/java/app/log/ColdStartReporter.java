package app.log;

import app.collections.CollectionsUtil;
import app.metrics.ClientPerfEntry;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class ColdStartReporter {
    public static volatile long startTimeMillis;
    public static volatile Function1 reportSink;
    public static final AtomicBoolean reported = new AtomicBoolean(false);
    public static volatile Function0 contextProvider = NullStringProvider.INSTANCE;

    public static void reportColdStart(long nowMs) {
        if (startTimeMillis <= 0L) return; // not started yet
        Function1 sink = reportSink;
        if (sink == null) return; // sink not wired yet, drop silently
        // Claimed only after both guards pass, so an early call still allows a later report; only
        // one call ever sends.
        if (!reported.compareAndSet(false, true)) return;

        // Elapsed time is clamped to 0..600000 ms, so a clock moved backwards reports 0.
        int clamped = (int) CollectionsUtil.clamp(nowMs - startTimeMillis, 0L, 600_000L);
        String ctx = (String) contextProvider.invoke();

        sink.invoke(new ClientPerfEntry(
                "coldStart",
                null,
                ctx,
                clamped,
                null,
                null,
                null,
                null,
                true,
                486));
    }
}
