package app.log;

import kotlin.coroutines.CoroutineContext;

// Coroutine context key.
public final class TraceContextKey implements CoroutineContext.Key {
}
