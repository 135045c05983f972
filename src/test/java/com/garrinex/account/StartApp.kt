package com.garrinex.account

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example (README.md): starts the relay stand-in, then launches the app's screen in
 * Robolectric as a phone's launcher would (the ledger, or with -Dstart.page=recognition the
 * recognition page) and prints the texts it shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        RelayStandIn.start()
        val page: Class<out ComponentActivity> =
            if (System.getProperty("start.page") == "recognition") cn.ellatix.autolab.MainActivity::class.java
            else MainActivity::class.java
        val activity = Robolectric.buildActivity(page).setup().get()
        // The ledger's flows load on background threads; the screen settles within a few frames.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("== ${page.name}")
        roots(activity.window.decorView).forEach { print(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        node.children.forEach { print(it) }
    }
}
