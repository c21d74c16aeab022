/*
 * The order in which StaffClockApiClient tries its endpoints, against the stand-in server. (Cloud
 * down with the local POS answering is KioskJobsTest's fail-over test.)
 */
package zm.hometownbakery.clockin

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StaffClockApiClientTest : KioskTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = ClockPrefs(app)
    private val api = StaffClockApiClient(prefs)

    @Test
    fun cloud4xxIsFinalAndLocalIsNotTried() {
        prefs.cloudUrl = "$url/elsewhere"
        prefs.localPosUrl = url
        val result = api.pairDevice("CAIRO24")
        assertFalse(result.ok)
        assertEquals(404, result.httpCode)
        assertFalse(result.isNetworkError)
    }

    @Test
    fun neitherUrlSetFailsAtOnce() {
        app.getSharedPreferences("hometown_staff_clock_v1", Context.MODE_PRIVATE).edit().putString("cloud_url", "").commit()
        val result = api.lookupWorker("BR-LSK-01", "CAIRO24", "1234")
        assertEquals("No server URL configured.", result.error)
        assertTrue(result.isNetworkError)
    }
}
