/*
 * Launches MainActivity with native graphics at 411dp by 1400dp, waits for Home, prints the text
 * of every text-bearing node and writes a PNG of the window, showing the start screen without
 * asserting anything.
 */
package com.example

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity launched as the launcher launches it, online, until
 * Home shows; prints Home's texts and saves a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class StartApp {
    init { TestSupport.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Dernières annonces").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        // useUnmergedTree lists each Text node on its own instead of merged into its clickable
        // parent.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("=== Home ===")
        texts.forEach { println(it) }
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy's completion is posted to the main looper's Handler; idling that looper runs it
        // before the bitmap is saved, and the empty callback ignores whether the copy succeeded.
        PixelCopy.request(window, bitmap, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // Relative to the working directory the test JVM runs in; mkdirs creates
        // target/screenshots when missing.
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
