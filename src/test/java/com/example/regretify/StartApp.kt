package com.example.regretify

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's entry point (bash tools/start.sh), not a test: its name keeps it out of the
 * normal test run. Launches MainActivity as Android would, prints the first screen's texts and
 * saves a screenshot to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The first screen is up once the start route is chosen and shows text.
            composeRule.waitUntil(15_000) { texts(composeRule.onRoot().fetchSemanticsNode()).isNotEmpty() }
            composeRule.waitForIdle()
            println("Regretify started. First screen:")
            texts(composeRule.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
            val file = File("target/start-screenshot.png")
            scenario.onActivity { activity ->
                file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
