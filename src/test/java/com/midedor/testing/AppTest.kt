package com.midedor.testing

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.midedor.app.jobs.JobAppLifecycle
import com.midedor.shared.data.websocket.WebSocketManager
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
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import stubs.Conn
import stubs.StubServer

/**
 * Base of the tests that run the program (MidedorApp, its Koin graph, MainActivity when a test starts
 * it) against the stand-in server: one server per test class, the app pointed at it through the
 * base-URL settings, the device reported online (Robolectric's default network has no INTERNET
 * capability), the process lifecycle started as on a device, and Koin stopped after each test so the
 * next Application can start it again.
 * On a device the manifest's androidx-startup provider attaches ProcessLifecycleOwner to the
 * Application, so JobAppLifecycle's ON_START starts the job runner while an activity is in the
 * foreground; Robolectric installs no content providers, so the rule does that attach itself (one
 * ProcessLifecycleOwner lives for the whole JVM) and, after the test, lets its background delay pass
 * and drops this Application's observer, as the end of the process would.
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
        private var jobLifecycle: JobAppLifecycle? = null

        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            attachProcessLifecycle(app)
            jobLifecycle = GlobalContext.getOrNull()?.getOrNull<JobAppLifecycle>()
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        override fun after() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            jobLifecycle?.let {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
                it.onStop(ProcessLifecycleOwner.get())
            }
        }
    }

    /**
     * Robolectric never draws a window (robolectric#8460). A dialog or sheet has a window of its own, which
     * ViewRootImpl measures at more than one width when the screen is wider than the preferred dialog width
     * (320dp); Compose then leaves its last measure to the window's next draw, and without a draw it never
     * went idle. While a test runs, each idle check does for the Compose roots of those windows what a draw
     * does first: measure and lay out.
     */
    @get:Rule(order = 0)
    val windowsDrawn = object : ExternalResource() {
        private val drawStep = object : IdlingResource {
            override fun getName() = "windowsDrawn"
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
            override fun isIdleNow(): Boolean {
                WindowManagerGlobal.getInstance().windowViews
                    .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
                    .flatMap(::composeRoots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
                return true
            }
        }

        private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }

        override fun before() { IdlingRegistry.getInstance().register(drawStep) }

        override fun after() { IdlingRegistry.getInstance().unregister(drawStep) }
    }

    /**
     * The Compose rule runs effects on an UnconfinedTestDispatcher, so an effect resumed by an HTTP response writes its
     * state and sends the snapshot's apply notifications on that response's thread (on a device effects run on the main
     * thread). When that lands while the main thread composes a new window (a sheet) whose snapshot predates the write,
     * the Recomposer drops the change, as no composition had read that state yet, and the window keeps the old value,
     * never recomposed. Each idle check hands the changes notified off the main thread to the apply observers again, on
     * the main thread, as a device would have sent them.
     */
    @get:Rule(order = 0)
    val offMainApplies = object : ExternalResource() {
        private val changes = ConcurrentLinkedQueue<Set<Any>>()
        private var handle: ObserverHandle? = null
        private val applyObservers = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt")
            .getDeclaredField("applyObservers").apply { isAccessible = true }
        private val resend = object : IdlingResource {
            override fun getName() = "offMainApplies"
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
            override fun isIdleNow(): Boolean {
                while (true) {
                    val changed = changes.poll() ?: break
                    @Suppress("UNCHECKED_CAST")
                    (applyObservers.get(null) as List<(Set<Any>, Snapshot) -> Unit>).forEach { it(changed, Snapshot.current) }
                }
                return true
            }
        }

        override fun before() {
            handle = Snapshot.registerApplyObserver { changed, _ -> if (Looper.myLooper() != Looper.getMainLooper()) changes.add(changed) }
            IdlingRegistry.getInstance().register(resend)
        }

        override fun after() {
            IdlingRegistry.getInstance().unregister(resend)
            handle?.dispose()
        }
    }

    /** The socket ends with the test's app, as at the end of its process: one left redialling would count its failures
     *  in the process-wide AltPortStore, and a port switch redials the next app's socket. */
    @After
    fun stopApp() {
        GlobalContext.getOrNull()?.getOrNull<WebSocketManager>()?.destroy()
        stopKoin()
    }

    protected val koin: Koin get() = GlobalContext.get()

    /**
     * Whether this test's app has its socket open on the stand-in (a connection of the last session [email] signed in,
     * matching [conn]): the apps of earlier tests of the class keep theirs open on the same server.
     */
    protected fun socketOpen(email: String = USER, conn: (Conn) -> Boolean = { true }) = server.store.tx {
        val session = sessions.values.filter { users[it.userId]?.email == email }.maxByOrNull { it.createdAt }?.id
        conns.any { it.sessionId == session && conn(it) }
    }

    /** Signs in through the program's own AuthRepository, as the login screen does. */
    protected fun signIn(identifier: String = USER, password: String = USER_PASSWORD) = runBlocking {
        koin.get<AuthRepository>().login(identifier, password).getOrThrow()
    }
}
