/*
 * Starts the app in its host as a launcher does, checks that the kiosk opens in setup mode, and
 * saves a picture of that first screen to target/kiosk-start.png.
 * Run alone: mvn test -Dtest=KioskStartTest
 */
package zm.hometownbakery.clockin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The qualifiers fix a 411 by 891 dp screen so the saved picture has a set size, and native
 * graphics mode makes draw produce real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class KioskStartTest {
    @Test
    fun opensInSetupModeWithLiveClock() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest; the double bang fails the test when the
        // package has no launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // setup runs create, start and resume, so the views are laid out and sized before drawing.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardPairDevice).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardPinPad).visibility)
        assertEquals("Enter Branch Code to connect", text(R.id.tvConnStatus))
        // The clock shows hours, minutes and seconds with two digits each, and the date reads
        // weekday, day, month name and four-digit year.
        assertTrue(text(R.id.tvLiveClock).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertTrue(text(R.id.tvLiveDate).matches(Regex("\\w+, \\d\\d \\w+ \\d{4}")))

        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality
        // argument of 100 has no effect.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/kiosk-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
