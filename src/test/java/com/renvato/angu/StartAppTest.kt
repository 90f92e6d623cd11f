/*
 * Launches MainActivity under Robolectric with native graphics and waits for the first screen's
 * text. It then draws the whole window into a bitmap, saves it as a PNG and prints every text node
 * on the screen. The wait must come first, because a capture taken before composition settles
 * would save a partial screen.
 */
package com.renvato.angu

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity with the app's manifest and resources; writes the first screen to target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreenShows() {
        // Polls for up to 20 seconds until some node's text contains the phrase as a substring, so
        // the test fails by timeout if the first screen never shows it.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("set up your shop", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Reads the unmerged tree so each text node is listed separately rather than folded into
        // its parent; one node can hold several text values, hence the flatMap.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen, ${file.path}:\n" + texts.joinToString("\n"))
    }
}
