/*
 * Polls export progress on a Handler every 250 ms while the continuation is active, and passes it
 * as a fraction to an optional callback.
 */
package app.chat.media;

import a3.Y_2;
import a3.j0_2;

import android.os.Handler;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class ProgressPoller implements Runnable {
    public final CancellableContinuation continuation;
    public final j0_2 exporter;
    public final Y_2 progress;
    public final Function1 onProgress;
    public final Handler handler;

    public ProgressPoller(G6.k_2 continuation, j0_2 exporter, Y_2 progress, Function1 onProgress, Handler handler) {
        this.continuation = continuation;
        this.exporter = exporter;
        this.progress = progress;
        this.onProgress = onProgress;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Returning without a repost ends the loop.
        if (!continuation.isActive()) {
            return;
        }
        // Progress is reported only when c returns 2; progress.o is divided by 100, so 45 becomes
        // 0.45.
        if (exporter.c(progress) == 2) {
            if (onProgress != null) {
                onProgress.invoke(progress.o / 100.0f);
            }
        }
        handler.postDelayed(this, 250L);
    }
}
