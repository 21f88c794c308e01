package com.midedor.testing

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric creates no content provider of the manifest, so androidx.startup's InitializationProvider
 * never attaches ProcessLifecycleOwner to the Application as it does on a device (and JobAppLifecycle never
 * sees ON_START). This does that provider's step for the current test's Application.
 */
fun attachProcessLifecycle(app: Application) {
    // The owner is a static singleton: an earlier test's Application left its counters behind.
    val owner = ProcessLifecycleOwner.get()
    for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
        ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
}

/** Runs the main looper (view-model coroutines) until [done] holds or [timeoutMs] passes. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
