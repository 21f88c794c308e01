/*
 * Coroutine body that asks VideoCacheManager.INSTANCE to cache the captured path in the background
 * when the captured status is READY, and does nothing otherwise. create copies status and path
 * into a fresh instance bound to the given continuation. invoke builds that instance and runs
 * invokeSuspend straight away, which returns Unit.a.
 */
package app.media.ui;

import app.media.VideoCacheManager;

import com.midedor.shared.domain.model.MediaStatus;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

// Caches the video in the background once its media status is READY.
public final class MediaReadyHandler extends o6.h_2 implements Function2 {
    public final String path;
    public final MediaStatus status;

    public MediaReadyHandler(MediaStatus mediaStatus, String str, Continuation continuation) {
        super(2, continuation);
        this.status = mediaStatus;
        this.path = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new MediaReadyHandler(this.status, this.path, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((MediaReadyHandler) create((CoroutineScope)obj, (Continuation)obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        n6.a_2 coroutineSingletons = n6.a_2.COROUTINE_SUSPENDED;
        y0.c_2.O(obj);
        // This is a plain reference comparison, so any other status, or a null one, skips caching.
        if (this.status == MediaStatus.READY) {
            VideoCacheManager.INSTANCE.cacheInBackground(this.path);
        }
        return Unit.a;
    }
}
