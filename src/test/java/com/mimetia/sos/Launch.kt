/*
 * Runs the real launch path step by step for a script and prints what ends up on screen. pump
 * advances the main looper against the wall clock so network replies can land, and follow waits
 * for the next started activity and builds it with that intent. run reads its settings from system
 * properties, marks the host network online and sets the admin URL before SplashActivity starts.
 * It then types into the login fields only if the launcher landed on LoginActivity. At the end it
 * prints the visible texts and any open dialogs, and draws the decor view into a PNG.
 */
package com.mimetia.sos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mimetia.sos.ui.screens.LoginActivity
import com.mimetia.sos.ui.screens.SplashActivity
import com.mimetia.sos.utils.SessionManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Plays the host's part for `tools/start.sh`: starts the app from its launcher with the centre
 * lookup pointed at the given server, signs in through LoginActivity's own fields and buttons,
 * prints the screen it lands on and saves a PNG of it. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    /**
     * Each turn advances the looper clock by 100 ms and then sleeps 50 ms of real time so
     * background threads can post their results. For ms = 200 that is about three or four turns,
     * so the looper clock moves ahead of real time.
     */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /**
     * Returns the activity built from the next started intent, checking the application's queue
     * first and then the one of from; the intent is taken off the queue and passed on, so its
     * extras reach the new activity. It gives null if nothing is started within wait ms.
     */
    private fun <T : Activity> follow(from: Activity, wait: Long = 8000): Activity? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val end = System.currentTimeMillis() + wait
        while (System.currentTimeMillis() < end) {
            pump(200)
            val next: Intent = app.nextStartedActivity ?: shadowOf(from).nextStartedActivity ?: continue
            // The intent must name its component; an intent without one would throw here rather
            // than be followed.
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(cls, next).setup().get()
        }
        return null
    }

    /**
     * A view that is not VISIBLE is skipped together with everything under it. Newlines become
     * spaces so each text prints on one line.
     */
    private fun texts(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString().replace('\n', ' ')
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    @Test
    fun run() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Must run before SplashActivity starts, so the app sees a validated network from its
        // first check.
        hostNetwork(true)   // the host's network is up
        // The admin URL is saved before the launcher runs because the centre lookup reads it from
        // the session.
        SessionManager(ctx).adminUrl = System.getProperty("launch.admin", "http://127.0.0.1:8765")
        // "ram/101" gives city "ram" and number "101"; a value without a slash makes the
        // destructuring throw IndexOutOfBoundsException.
        val (city, num) = System.getProperty("launch.center", "ram/101").split("/")
        val user = System.getProperty("launch.user", "medic")
        val pass = System.getProperty("launch.pass", "medic123")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Fails the run if the launcher starts nothing within the default 8 s.
        var screen = follow<Activity>(splash) ?: error("the launcher opened nothing")
        // The login steps run only when the launcher opened LoginActivity; a saved session can
        // lead elsewhere.
        if (screen is LoginActivity) {
            screen.findViewById<EditText>(R.id.etCityCode).setText(city)
            screen.findViewById<EditText>(R.id.etCenterNumber).setText(num)
            screen.findViewById<Button>(R.id.btnNext).performClick()
            val stepLogin = screen.findViewById<View>(R.id.stepLogin)
            val end = System.currentTimeMillis() + 10000
            // Waits up to 10 s for the credentials step to show and then carries on anyway, so a
            // failed lookup still gets printed.
            while (stepLogin.visibility != View.VISIBLE && System.currentTimeMillis() < end) pump(200)
            screen.findViewById<EditText>(R.id.etUsername).setText(user)
            screen.findViewById<EditText>(R.id.etPassword).setText(pass)
            screen.findViewById<Button>(R.id.btnLogin).performClick()
            // If no activity starts within 15 s the run stays on LoginActivity, so its error text
            // is what gets printed.
            screen = follow<Activity>(screen, 15000) ?: screen
        }
        // Four more seconds of pumping let the landing screen load and draw its data before it is
        // read.
        pump(4000)
        val root = screen.window.decorView
        val shown = mutableListOf<String>()
        texts(root, shown)
        println("SCREEN: " + screen.javaClass.simpleName)
        // Uses the screen's own title view when it has one and falls back to the activity title
        // otherwise.
        println("TITLE: " + (screen.findViewById<TextView?>(R.id.tvTitle)?.text ?: screen.title))
        shown.forEach { println("  | $it") }
        // Dialogs the screen opened on top of itself (e.g. the expired-mode notice, a system message).
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
            val t = mutableListOf<String>(); texts(d.window!!.decorView, t); println("DIALOG: " + t.joinToString(" | "))
        }
        // The output path comes from launch.png, default target/screen.png; missing parent folders
        // are created next.
        val png = File(System.getProperty("launch.png", "target/screen.png"))
        png.parentFile?.mkdirs()
        // coerceAtLeast(1) keeps createBitmap from being asked for a zero width or height, which
        // it rejects, for a view that was never laid out.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: " + png.absolutePath)
    }
}
