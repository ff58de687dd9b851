/*
 * Runs StartActivity by hand under Robolectric. System properties choose the server, the signed-in
 * email and the launch extras. The main looper is then driven in timed rounds. The visible texts
 * of the window and of every showing dialog are printed last, so the run's result is read from its
 * output.
 */
package com.qualaro.robin

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.config.AppConfig
import app.config.UserSession
import com.qualaro.robin.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Does the host's part: signs in -Duser (the app has no sign-in of its own), starts StartActivity
 * against -Dapi (a running stub server) with -Dscreen=reservations|replay|campaign, and prints
 * what the screen shows after -Dseconds.
 */
@RunWith(RobolectricTestRunner::class)
class HostRunner {
    @Test
    fun start() {
        // Set before the activity is built, so its requests go to -Dapi. Without -Dapi the
        // configured URL stays.
        AppConfig.API_BASE_URL = System.getProperty("api", AppConfig.API_BASE_URL)
        UserSession.initCurrentUser()
        // Each run starts from a fresh current user and takes -Duser as its email.
        UserSession.getCurrentUser().email = System.getProperty("user", "ana@example.com")
        val intent = Intent(RuntimeEnvironment.getApplication(), StartActivity::class.java)
        // Any other value, including the default reservations, adds no extra, and the launcher
        // opens as it does plainly.
        when (System.getProperty("screen", "reservations")) {
            "replay" -> intent.putExtra("replayCategory", System.getProperty("category", "summer"))
            "campaign" -> intent.putExtra("campaign", "live")
        }
        val activity = Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
        // Each round advances the looper clock by 100 ms, so -Dseconds=4 gives 40 rounds and 4 s
        // of app time. The real 40 ms sleep gives work off the main thread time to post its
        // results between rounds.
        repeat(System.getProperty("seconds", "4").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
        println("Screen: " + shownTexts(activity.window.decorView).joinToString(" | "))
        // Dialogs that were shown and then closed are skipped.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("Dialog: " + shownTexts(it.window!!.decorView).joinToString(" | "))
        }
    }
}
