/*
 * Runnable that carries one of two jobs, chosen by the kind set in the constructor. Kind 0 asks an
 * a3.j0_2 to write its data to a file's absolute path. Kind 1 updates menu state and may open a
 * submenu. The four payload fields are untyped and are cast back in run according to kind.
 */
package app.chat.media;

import a3.j0_2;

import android.content.Context;
import android.view.MenuItem;

import app.log.EventLog;

import java.io.File;

import kotlinx.coroutines.CancellableContinuation;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object continuation;
    public final Object target;
    public final Object data;
    public final Object file;

    /**
     * Kind 0 comes only from the File constructor and kind 1 only from the W6.o_2 constructor, so
     * the default branch of run handles kind 1.
     */
    private BackgroundTask(int kind, Object continuation, Object target, Object data, Object file) {
        this.kind = kind;
        this.continuation = continuation;
        this.target = target;
        this.data = data;
        this.file = file;
    }

    public BackgroundTask(j0_2 target, a3.t_2 data, File file, G6.k_2 continuation) {
        this(0, continuation, target, data, file);
    }

    public BackgroundTask(W6.o_2 continuation, l.e_2 target, l.n_2 data, l.l_2 file) {
        this(1, continuation, target, data, file);
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                File file = (File) this.file;
                try {
                    Context context = EventLog.appContext;
                    EventLog.logInfo("compress_start", j6.u_2.o);
                    ((j0_2) this.target).e((a3.t_2) this.data, file.getAbsolutePath());
                } catch (Exception e) {
                    // On any exception the partial output file is deleted. A failed delete is
                    // swallowed so the resume still happens. The continuation is resumed with null
                    // only while it is still active, so a cancelled or already resumed waiter is
                    // left alone.
                    EventLog.logError("compress_threw", e, null, 4);
                    try {
                        file.delete();
                    } catch (Exception ignored) {}
                    CancellableContinuation c = (CancellableContinuation) this.continuation;
                    if (c.isActive()) {
                        c.resumeWith(null);
                    }
                }
                break;
            }
            default: {
                l.e_2 menuInfo = (l.e_2) this.target;
                if (menuInfo != null) {
                    W6.o_2 holder = (W6.o_2) this.continuation;
                    ((l.f_2) holder.o).O = true;
                    menuInfo.b.c(false);
                    ((l.f_2) holder.o).O = false;
                }

                MenuItem item = (MenuItem) this.data;
                // This check runs even when the menu info is null, and the submenu opens only for
                // an enabled item that has one.
                if (item.isEnabled() && item.hasSubMenu()) {
                    ((l.l_2) this.file).q(item, null, 4);
                }
                break;
            }
        }
    }
}
