package com.midedor.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The program's start command (README): the stand-in server comes up on this machine, MidedorApp and
 * MainActivity start under Robolectric against it, the first screen's text is printed and a screenshot
 * saved to target/first-screen.png. Not part of the test run (surefire excludes it); run it with
 * `mvn -B test -Dtest=ProgramRun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramRun {
    private val server = StubServer.start().also {
        System.setProperty("midedor.baseUrl", it.baseUrl)
        System.setProperty("midedor.wsUrl", it.wsUrl)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Stand-in server: ${server.baseUrl}")
        println("First screen:")
        compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("  ${it.text}") }
        val shot = File("target/first-screen.png")
        shot.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.absolutePath}")
        server.stop()
    }
}
