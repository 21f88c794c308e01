package threading;

import android.os.Process;

import app.chat.ui3.ComposeHelpers;

/**
 * {@link Runnable} that wraps another one; its mode decides what happens around the call.
 */
public final class GuardedRunnable implements Runnable {
    /**
     * Mode 0 sets default priority before running. Mode 1 logs Exceptions. Any other mode just
     * runs the delegate.
     */
    public final int mode;
    public final Runnable delegate;

    public GuardedRunnable(Runnable runnable, int mode) {
        this.mode = mode;
        this.delegate = runnable;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Run at default thread priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                delegate.run();
                return;
            case 1:
                try {
                    // Only Exception is caught, so Errors still propagate out of the thread.
                    delegate.run();
                } catch (Exception e) {
                    // Log the failure instead of letting it propagate.
                    ComposeHelpers.logError("Executor", "Background execution failure.", e);
                }
                return;
            default:
                delegate.run();
                return;
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            // Only mode 2 takes the delegate's text. The other modes use the default object text.
            case 2:
                return delegate.toString();
            default:
                return super.toString();
        }
    }
}
