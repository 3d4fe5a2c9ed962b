package com.renrerio.skills

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.meldevel.base.R
import com.renrerio.skills.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: ExcusesApp and MainActivity as the host starts them, against the server
 * replacement already listening at the flavour's apiEndpoint. Prints the texts the screen shows and
 * saves a picture of it to target/screen.png; -Dstart.tap=facebook taps the Facebook sign-in first.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An anonymous AppTest, used only for waitFor; its @Before does not run here, so no server
        // is started.
        val wait = object : AppTest() {}
        // A fixed two-second pause while the main looper runs; the condition never holds.
        wait.waitFor(2000) { false }
        if (System.getProperty("start.tap") == "facebook") {
            activity.findViewById<View>(R.id.loginFragmentButton).performClick()
            // Five seconds for the sign-in to finish before the screen is read.
            wait.waitFor(5000) { false }
        }
        val screen = activity.window.decorView
        println("Screen: " + activity.fragmentManager.findFragmentById(android.R.id.content)?.javaClass?.simpleName)
        AppTest.texts(screen).forEach { println("  $it") }
        // The screen must already be laid out; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must exist, or opening the file throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
