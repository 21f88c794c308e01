package app.log;

import app.state.Disposable;

/**
 * Holds no state, so dispose() can be called any number of times with no effect.
 */
public final class NoOpDisposable implements Disposable {
    // Does nothing on dispose().
    @Override
    public final void dispose() {
    }
}
