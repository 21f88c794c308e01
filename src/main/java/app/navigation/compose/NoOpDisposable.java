/*
 * Disposable whose dispose call only reads the stored int key, so disposing it has no effect on
 * any state.
 */
package app.navigation.compose;

import app.state.Disposable;

public final class NoOpDisposable implements Disposable {
    public final int key;

    public NoOpDisposable(int i) {
        this.key = i;
    }

    private final void skip() {
    }

    private final void ignore() {
    }

    @Override
    public final void dispose() {
        int key = this.key;
    }
}
