package com.midedor.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

/**
 * Base of the tests that run the program (MidedorApp, its Koin graph, MainActivity when a test starts
 * it) against the stand-in server: one server per test class, the app pointed at it through the
 * base-URL settings, the device reported online (Robolectric's default network has no INTERNET
 * capability), and Koin stopped after each test so the next Application can start it again.
 * A UI test adds its Compose rule with `@get:Rule(order = 1)`.
 */
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start(mapOf("longPollMs" to "200", "transcodeMs" to "200"))
            System.setProperty("midedor.baseUrl", server.baseUrl)
            System.setProperty("midedor.wsUrl", server.wsUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        const val USER = "user@example.org"
        const val USER_PASSWORD = "user-pass-1"
        const val ADMIN = "admin@example.org"
        const val ADMIN_PASSWORD = "admin-pass-1"
    }

    @get:Rule(order = 0)
    val online = object : ExternalResource() {
        override fun before() {
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    @After
    fun stopApp() = stopKoin()

    protected val koin: Koin get() = GlobalContext.get()

    /** Signs in through the program's own AuthRepository, as the login screen does. */
    protected fun signIn(identifier: String = USER, password: String = USER_PASSWORD) = runBlocking {
        koin.get<AuthRepository>().login(identifier, password).getOrThrow()
    }
}
