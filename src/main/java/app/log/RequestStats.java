/*
 * Holds process-wide atomic counters for HTTP, image, upload, download and render activity.
 * summaryRows turns them into twelve label/value pairs for a diagnostics view. Each counter is
 * read on its own, so one set of rows is not an exact snapshot taken at a single moment.
 */
package app.log;

import app.collections.ListHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;

public abstract class RequestStats {
    public static final AtomicInteger ok2xx = new AtomicInteger(0);
    public static final AtomicInteger client4xx = new AtomicInteger(0);
    public static final AtomicInteger server5xx = new AtomicInteger(0);
    public static final AtomicInteger transportErrors = new AtomicInteger(0);
    public static final AtomicInteger imageOk = new AtomicInteger(0);
    public static final AtomicInteger imageFailed = new AtomicInteger(0);
    public static final AtomicInteger webSocketReconnects = new AtomicInteger(0);
    public static final AtomicInteger uploadsOk = new AtomicInteger(0);
    public static final AtomicInteger uploadsFailed = new AtomicInteger(0);
    public static final AtomicLong downloadedBytes = new AtomicLong(0L);
    public static final AtomicInteger feedRenderTotalMs = new AtomicInteger(0);
    public static final AtomicInteger feedRenderCount = new AtomicInteger(0);
    public static final AtomicInteger mediaGateOpen = new AtomicInteger(0);
    public static final AtomicInteger mediaGateTotal = new AtomicInteger(0);

    /**
     * Statuses 1xx and 3xx increment nothing; for example, 304 leaves every counter unchanged. Any
     * status of 500 or above, including values over 599, counts as 5xx.
     */
    public static void recordHttpStatus(int status) {
        if (200 <= status && status < 300) {
            ok2xx.incrementAndGet();
        } else if (400 <= status && status < 500) {
            client4xx.incrementAndGet();
        } else if (status >= 500) {
            server5xx.incrementAndGet();
        }
    }

    public static void recordUpload(boolean success) {
        (success ? uploadsOk : uploadsFailed).incrementAndGet();
    }

    // Label/value rows for the diagnostics view.
    public static List summaryRows() {
        long bytes = downloadedBytes.get();
        // For example, 500 gives "500 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        // String.format uses the default locale, so the decimal separator can be a comma.
        String downloaded = bytes >= 1048576L
                ? String.format("%.1f MB", Double.valueOf(bytes / 1048576.0))
                : bytes >= 1024L ? String.format("%.1f KB", Double.valueOf(bytes / 1024.0))
                : bytes + " B";
        Pair[] rows = new Pair[12];
        rows[0] = new Pair("HTTP 2xx", String.valueOf(ok2xx.get()));
        rows[1] = new Pair("HTTP 4xx", String.valueOf(client4xx.get()));
        rows[2] = new Pair("HTTP 5xx", String.valueOf(server5xx.get()));
        rows[3] = new Pair("Transport err", String.valueOf(transportErrors.get()));
        rows[4] = new Pair("Img ok", String.valueOf(imageOk.get()));
        rows[5] = new Pair("Img fail", String.valueOf(imageFailed.get()));
        rows[6] = new Pair("WS reconnects", String.valueOf(webSocketReconnects.get()));
        rows[7] = new Pair("Uploads ok", String.valueOf(uploadsOk.get()));
        rows[8] = new Pair("Uploads fail", String.valueOf(uploadsFailed.get()));
        rows[9] = new Pair("Downloaded", downloaded);
        // Shows the total milliseconds over the count, for example "1200/10 ms", not an average.
        rows[10] = new Pair("Feed render", feedRenderTotalMs.get() + "/" + feedRenderCount.get() + " ms");
        // Shows the open count over the total count, for example "3/5".
        rows[11] = new Pair("Media gate", mediaGateOpen.get() + "/" + mediaGateTotal.get());
        return ListHelpers.listOf(rows);
    }
}
