package com.qualaro.robin

import StubServer
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.AppConfig
import app.config.UserSession
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Paths
import java.time.Duration

/** Each test gets a fresh stub server (store backend and store API) and ana@example.com signed in. */
open class StubServerTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(Paths.get("stubs/server"))
        AppConfig.API_BASE_URL = "http://127.0.0.1:${server.start(0)}/"
        UserSession.initCurrentUser()
        UserSession.getCurrentUser().email = "ana@example.com"
    }

    @After
    fun stopServer() = server.stop()

}

/** Runs the main looper, advancing its clock by stepMillis each round, until the condition holds. */
fun waitFor(stepMillis: Long = 0, condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The texts of the shown views under root, in layout order. */
fun shownTexts(root: View): List<String> = when {
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}
