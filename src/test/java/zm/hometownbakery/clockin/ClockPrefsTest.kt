/*
 * The rules of ClockPrefs that the offline queue and the URL settings rest on.
 */
package zm.hometownbakery.clockin

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric gives each test a fresh application and shared preferences, so a queue left by one
 * test is not seen by the next.
 */
@RunWith(RobolectricTestRunner::class)
class ClockPrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = ClockPrefs(app)
    private val punch = OfflinePunch("CLOCK-1", "BR-1", "CODE", "1234", "out", "Late bake", "Tablet", "2026-12-18T08:00:00.000Z")

    @Test
    fun offlineQueueKeepsOneCopyPerKeyAndRoundTrips() {
        prefs.enqueueOfflinePunch(punch)
        // The second punch reuses key CLOCK-1 with another PIN; the expected list keeps PIN 1234,
        // so an enqueue with a key already queued leaves the first copy as it was.
        prefs.enqueueOfflinePunch(punch.copy(pin = "9999"))
        prefs.enqueueOfflinePunch(punch.copy(idempotencyKey = "CLOCK-2"))
        // Reading through a new ClockPrefs shows the queue lives in shared preferences, not in the
        // instance, and keeps the order punches were added.
        assertEquals(listOf(punch, punch.copy(idempotencyKey = "CLOCK-2")), ClockPrefs(app).getOfflineQueue())
        prefs.removeOfflinePunch("CLOCK-1")
        assertEquals(listOf("CLOCK-2"), prefs.getOfflineQueue().map { it.idempotencyKey })
    }

    @Test
    fun unreadableQueueTextReadsAsEmpty() {
        // Writes text that is not a JSON list under the file and key the queue is read from;
        // reading it gives an empty list, not an exception.
        app.getSharedPreferences("hometown_staff_clock_v1", Context.MODE_PRIVATE).edit()
            .putString("offline_punch_queue", "{not a list").commit()
        assertEquals(emptyList<OfflinePunch>(), prefs.getOfflineQueue())
    }

    @Test
    fun normalizeUrlAddsSchemeAndDropsTrailingSlash() {
        assertEquals("http://pos.local:8080", ClockPrefs.normalizeUrl(" pos.local:8080/ "))
        assertEquals("HTTPS://bakery.example", ClockPrefs.normalizeUrl("HTTPS://bakery.example/"))
        assertEquals("", ClockPrefs.normalizeUrl("  "))
    }
}
