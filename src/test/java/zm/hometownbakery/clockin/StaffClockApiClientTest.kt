/*
 * The order in which StaffClockApiClient tries its endpoints, against the stand-in server.
 */
package zm.hometownbakery.clockin

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StaffClockApiClientTest : KioskTest() {
    private val app = org.robolectric.RuntimeEnvironment.getApplication()
    private val prefs = ClockPrefs(app)
    private val api = StaffClockApiClient(prefs)

    @Test
    fun localPosAnswersWhenCloudIsDown() {
        prefs.cloudUrl = downUrl
        prefs.localPosUrl = url
        val result = api.testConnection()
        assertEquals("Connected via Local POS Wi-Fi (Sync v3)", result.data)
        assertEquals("Local POS Wi-Fi", result.sourceLabel)
    }

    @Test
    fun cloud4xxIsFinal() {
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
