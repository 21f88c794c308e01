/*
 * Starts the app's Koin modules, saves tokens through the TokenStorage they provide, and checks
 * that a second storage from TokenStorageFactory reads the same values. It also checks that a
 * write through either storage is seen by the other.
 */
package com.midedor.shared.data.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.di.platformModule
import com.midedor.shared.di.sharedModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenStorageTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun tokensSavedThroughKoinAreReadBackByAFreshStorage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val koin = startKoin {
            androidContext(app)
            // sharedModule needs base HTTP and WebSocket URLs to build the graph; this test makes
            // no network calls.
            modules(platformModule(), sharedModule("http://localhost:1", "ws://localhost:1"))
        }.koin
        val storage = koin.get<TokenStorage>()
        storage.saveAccessToken("access-1")
        storage.saveRefreshToken("refresh-1")
        storage.saveUserId("user-1")

        // A second storage opens the same encrypted file again with the kept master key.
        val reopened = koin.get<TokenStorageFactory>().create()
        assertEquals("access-1", reopened.getAccessToken())
        assertEquals("refresh-1", reopened.getRefreshToken())
        assertEquals("user-1", reopened.getUserId())

        reopened.saveAccessToken(null)
        // Clearing the access token through the reopened storage is visible through the first, so
        // both read one backing store.
        assertNull(storage.getAccessToken())
    }
}
