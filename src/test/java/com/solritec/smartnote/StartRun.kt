package com.solritec.smartnote

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solritec.api.ServerManager
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.device.PenPad
import stubs.server.FakeServer
import java.io.File
import java.time.Duration

/**
 * The start (README): runs the app on Robolectric as a phone would. The replacement server runs on 127.0.0.1 and
 * App (created by Robolectric from the manifest) talks to it; the stand-in pad is in range, not connected. The
 * launcher activity is started with ACTION_MAIN; its first screen is saved to target/start.png and its texts printed.
 * Run it with `mvn -B -q test -Dtest=StartRun`; the plain test run leaves it out (its name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    companion object {
        private lateinit var server: FakeServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = FakeServer.start()
            ServerManager.baseUrl = server.baseUrl
        }
    }

    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)

    @Test
    fun start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        PenPad(PenPad.PENDO).placeInRange()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(activity).nextStartedActivity
        val shown = if (next != null) Robolectric.buildActivity(activityClass(next), next).setup().get() else activity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = shown.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${shown.javaClass.simpleName} (target/start.png)")
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println("  $it") }
        server.stop()
    }
}
