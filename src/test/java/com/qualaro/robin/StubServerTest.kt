package com.qualaro.robin

import StubServer
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.config.AppConfig
import app.config.UserSession
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import java.time.Duration

/** Each test gets a fresh stub server (store backend and store API) and ana@example.com signed in. */
abstract class StubServerTest {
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

    /** A POST straight to the server, as another device of the user would make it. */
    fun postToServer(path: String) =
        (URL(AppConfig.API_BASE_URL + path).openConnection() as HttpURLConnection).run { requestMethod = "POST"; responseCode }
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

fun dialogMessage() = latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()

/** The message of the next dialog that shows one. */
fun awaitDialogMessage(): String {
    waitFor(100) { latestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
    return dialogMessage()
}

/** Taps a button of the showing alert dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
fun clickDialogButton(which: Int) {
    (latestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Whether a "processing" or "loading" progress dialog is still up. */
fun progressShowing() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(com.shopwhitetree.R.id.loading_textview) != null }

fun signOut() = UserSession::class.java.getDeclaredField("currentUser").apply { isAccessible = true }.set(null, null)

fun View.shown(id: Int) = findViewById<View>(id).isShown

/** The texts of the shown views under root, in layout order. */
fun shownTexts(root: View): List<String> = when {
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}
