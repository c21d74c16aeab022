/*
 * What the kiosk tests share: the stand-in bakery server on a free port of 127.0.0.1, fresh for
 * each test, a MainActivity started by Robolectric, and ways to use its views as staff do. Requests
 * run on the activity's own thread and post back to the main looper, so waits idle that looper
 * until the screen shows the result.
 */
package zm.hometownbakery.clockin

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import bakeryserver.BakeryServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class KioskTest {
    lateinit var server: HttpServer
    lateinit var activity: MainActivity
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** A URL on which nothing listens: a server that is down. */
    val downUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Before
    fun startServer() {
        server = BakeryServer.fromFile().start(0)
    }

    @After
    fun stopServer() = server.stop(0)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    fun type(id: Int, value: String) = view<EditText>(id).setText(value)
    fun tap(id: Int) = view<View>(id).performClick()
    fun tab(menuId: Int) {
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = menuId
    }

    /** Idles the main looper until [done] holds, for as long as the request needs. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    fun launchPaired(code: String = "CAIRO24", cloud: String = url, local: String = "") {
        launch()
        pair(code, cloud, local)
        waitFor("pairing") { shown(R.id.cardPinPad) }
    }

    fun pair(code: String, cloud: String = url, local: String = "") {
        type(R.id.etPairCode, code)
        type(R.id.etPairCloudUrl, cloud)
        type(R.id.etPairLocalUrl, local)
        tap(R.id.btnPairSubmit)
        waitFor("the pair reply") { view<Button>(R.id.btnPairSubmit).isEnabled }
    }

    /** Types the PIN on the keypad, taps Verify past four digits, and waits for the lookup. */
    fun enterPin(pin: String) {
        val keys = listOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
        pin.forEach { tap(keys[it - '0']) }
        if (pin.length > 4) tap(R.id.btnVerifyPin)
        waitFor("the lookup") { view<Button>(R.id.btnVerifyPin).isEnabled }
    }

    /** Looks the worker up, confirms the punch and waits for the receipt. */
    fun punch(pin: String, note: String = "") {
        enterPin(pin)
        type(R.id.etPunchNote, note)
        tap(R.id.btnPunchConfirm)
        waitFor("the receipt") { shown(R.id.cardPunchReceipt) }
        tap(R.id.btnReceiptDone)
    }
}
