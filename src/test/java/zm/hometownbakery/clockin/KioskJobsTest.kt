/*
 * One test a job of the kiosk, run as staff run it: MainActivity driven through its own views
 * against the stand-in bakery server, which the app reaches through its own URL settings.
 */
package zm.hometownbakery.clockin

import android.media.ToneGenerator
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

/**
 * Each test gets a new server from KioskTest and a new app, so shifts, replies and queued punches
 * never carry over; the PINs used are from the seed branch CAIRO24: 1234 and 5678 are active, 4321
 * is suspended, 246810 needs six digits.
 */
class KioskJobsTest : KioskTest() {

    @Test
    fun pairsToBranchAfterRejectingEmptyAndUnknownCodes() {
        launch()
        // An empty code gets a prompt; NOPE99 gets the server's 404 text shown as is, and the PIN
        // pad stays hidden after either failure.
        pair("")
        assertEquals("Please enter your Branch Access Code or Staff PIN.", text(R.id.tvPairError))
        pair("NOPE99")
        assertEquals("Unknown Branch Access Code.", text(R.id.tvPairError))
        assertFalse(shown(R.id.cardPinPad))

        // The server compares codes exactly after trimming only, so the lower-case code with
        // spaces pairs only because the app trims and upper-cases it, which the saved CAIRO24
        // confirms.
        pair(" cairo24 ")
        waitFor("the PIN pad") { shown(R.id.cardPinPad) }
        assertFalse(shown(R.id.cardPairDevice))
        assertEquals("Cairo Road Branch", text(R.id.tvHeaderBranch))
        // Only a cloud URL was given, so the status names the cloud as the channel that answered.
        assertEquals("Cloud Online", text(R.id.tvConnStatus))
        assertEquals("Paired to Cairo Road Branch!", ShadowToast.getTextOfLatestToast())
        assertEquals("CAIRO24", ClockPrefs(activity).accessCode)
    }

    @Test
    fun identifiesWorkerByPin() {
        launchPaired()
        // enterPin taps Verify only past four digits, so with three digits it is tapped here to
        // get the minimum-length message.
        enterPin("123")
        tap(R.id.btnVerifyPin)
        assertEquals("Enter at least 4 digits", text(R.id.tvPinStatus))
        // Back takes the 3 away, so 1, 2, 3, back, 3, 4 is PIN 1234, verified at its fourth digit.
        tap(R.id.keyBack)
        enterPin("34")
        // With auto-verify on by default, the fourth digit starts the lookup without Verify.
        assertTrue(shown(R.id.cardWorkerConfirm))
        assertFalse(shown(R.id.cardPinPad))
        assertEquals("Mwila Banda", text(R.id.tvConfirmName))
        assertEquals("HB-001 • Baker, Supervisor • Morning Shift", text(R.id.tvConfirmMeta))
        // The server is new, so this worker has no open shift: the badge reads off duty and the
        // button offers clock-in.
        assertEquals("○ CURRENTLY OFF DUTY", text(R.id.tvConfirmBadge))
        assertEquals("Ready to clock in for Morning shift at Cairo Road Branch.", text(R.id.tvConfirmShiftInfo))
        assertEquals("CLOCK IN NOW", text(R.id.btnPunchConfirm))
        // Cancel drops the looked-up worker and returns to the pad.
        tap(R.id.btnPunchCancel)
        assertTrue(shown(R.id.cardPinPad))

        enterPin("9999")
        // 9999 matches no worker at the branch, and the server's error text is shown in the PIN
        // status.
        assertEquals("Invalid Staff PIN", text(R.id.tvPinStatus))
        // The wrong PIN was wiped and Clear wipes the 5, so 5678 is checked at its fourth digit.
        tap(R.id.key5)
        tap(R.id.keyClear)
        enterPin("5678")
        assertEquals("Chanda Phiri", text(R.id.tvConfirmName))
    }

    @Test
    fun nonActiveAccountCannotClockIn() {
        launchPaired()
        enterPin("4321")
        // For a non-active account the button shows the status in capitals and is disabled, so no
        // punch can be sent from this card.
        assertEquals("Account SUSPENDED", text(R.id.btnPunchConfirm))
        assertFalse(view<Button>(R.id.btnPunchConfirm).isEnabled)
    }

    @Test
    fun clocksInWithChipNoteThenOutWithTypedNote() {
        launchPaired()
        enterPin("1234")
        // The chip puts its own label into the note field.
        tap(R.id.chipMorning)
        assertEquals("Morning Shift", text(R.id.etPunchNote))
        tap(R.id.btnPunchConfirm)
        waitFor("the receipt") { shown(R.id.cardPunchReceipt) }
        assertEquals("Clocked IN Successfully", text(R.id.tvReceiptTitle))
        assertEquals("Mwila Banda", text(R.id.tvReceiptWorker))
        assertTrue(text(R.id.tvReceiptDetail).contains("• Cairo Road Branch\nSynced live"))
        assertEquals("Returning to PIN keypad in 5s...", text(R.id.tvReceiptCountdown))
        // The countdown ticks once a second; idling the looper one second five times runs it down,
        // after which the pad returns without Done.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertTrue(shown(R.id.cardPinPad))
        assertFalse(shown(R.id.cardPunchReceipt))

        enterPin("1234")
        // The server now holds an open shift for 1234, so the same lookup shows on duty and the
        // punch becomes a clock-out.
        assertEquals("● CURRENTLY ON DUTY", text(R.id.tvConfirmBadge))
        assertTrue(text(R.id.tvConfirmShiftInfo).startsWith("Clocked in at "))
        type(R.id.etPunchNote, "Left at close")
        tap(R.id.btnPunchConfirm)
        waitFor("the receipt") { shown(R.id.cardPunchReceipt) }
        assertEquals("Clocked OUT Successfully", text(R.id.tvReceiptTitle))
        // Hours are rounded to two places from milliseconds as round(ms / 36000) / 100, so any
        // shift under 18 000 ms, as here, shows 0.00.
        assertTrue(text(R.id.tvReceiptDetail).contains("Shift duration: 0.00 hrs"))
        // Done skips the countdown and returns to the pad at once.
        tap(R.id.btnReceiptDone)
        assertTrue(shown(R.id.cardPinPad))
    }

    @Test
    fun queuesPunchesWhenNoServerAnswers() {
        launchPaired()
        enterPin("1234")
        // With the server stopped the punch fails as a network error, which is what sends it to
        // the queue.
        server.stop(0)
        tap(R.id.btnPunchConfirm)
        // Cancel while the request is in flight: the punch that fails is still queued with its PIN.
        tap(R.id.btnPunchCancel)
        waitFor("the receipt") { shown(R.id.cardPunchReceipt) }
        assertEquals("Clock IN Saved Offline", text(R.id.tvReceiptTitle))
        tap(R.id.btnReceiptDone)

        // This lookup fails too, so the status gives the reason after "No connection (" and the
        // header switches to queue mode.
        enterPin("5678")
        assertTrue(text(R.id.tvPinStatus).startsWith("No connection ("))
        assertEquals("Offline — Queue Mode", text(R.id.tvConnStatus))
        // The offline button queues a punch without a lookup, so the receipt can show only the
        // masked PIN, not a name.
        tap(R.id.btnOfflineClockOut)
        assertEquals("Clock OUT Saved Offline", text(R.id.tvReceiptTitle))
        assertEquals("Staff PIN ••••78", text(R.id.tvReceiptWorker))
        // Two queued: the clock-in for 1234 and this clock-out for 5678.
        assertEquals("2 offline punches waiting to sync", text(R.id.tvOfflineQueueBanner))

        tab(R.id.nav_history)
        assertTrue(shown(R.id.cardHistoryOfflineQueue))
        assertEquals("Pending Offline Punches (2)", text(R.id.tvHistoryOfflineCount))
        val lines = text(R.id.tvHistoryOfflineList).lines()
        // History lists the queue in the order added and masks each PIN to its last two digits.
        assertTrue(lines[0].startsWith("• CLOCK IN • PIN ••34 • "))
        assertTrue(lines[1].startsWith("• CLOCK OUT • PIN ••78 • "))
    }

    @Test
    fun syncNowReplaysQueueOnceServerAnswers() {
        launchPaired()
        // Saving the unreachable URL makes the app offline, so each lookup below fails and the
        // offline buttons take the punches.
        tab(R.id.nav_settings)
        type(R.id.etSettingsCloudUrl, downUrl)
        tap(R.id.btnSaveSettings)
        // Save is disabled while its health check runs; enabled again means the check finished.
        waitFor("the health check") { view<Button>(R.id.btnSaveSettings).isEnabled }
        tab(R.id.nav_clock)
        enterPin("1234")
        tap(R.id.btnOfflineClockIn)
        tap(R.id.btnReceiptDone)
        enterPin("5678")
        tap(R.id.btnOfflineClockIn)
        assertEquals(2, ClockPrefs(activity).getOfflineQueue().size)

        // Still offline: a network failure keeps the whole queue.
        tap(R.id.btnBannerSyncNow)
        waitFor("the sync reply") { ShadowToast.getTextOfLatestToast() == "Still offline — punches remain safely queued." }
        assertEquals(2, ClockPrefs(activity).getOfflineQueue().size)

        // A good connection test replays the queue.
        tab(R.id.nav_settings)
        type(R.id.etSettingsCloudUrl, url)
        tap(R.id.btnSaveSettings)
        // Saving the working URL passes the health check, which replays both queued clock-ins and
        // reports the count.
        waitFor("the sync") { ShadowToast.getTextOfLatestToast() == "Synced 2 offline punches!" }
        assertFalse(shown(R.id.bannerOfflineQueue))
        // Both replayed clock-ins opened shifts, so the on-duty count refreshed after the sync
        // shows two.
        waitFor("the status refresh") { text(R.id.tvOnDutyPill) == "2 On Duty" }
    }

    @Test
    fun replayCounts409AsSyncedAndDropsOther4xx() {
        launchPaired()
        val prefs = ClockPrefs(activity)
        // Writes straight into the queue without the UI; the fixed time lies before any time the
        // server itself would stamp.
        fun queue(key: String, pin: String, action: String) = prefs.enqueueOfflinePunch(
            OfflinePunch(key, "BR-LSK-01", "CAIRO24", pin, action, "Offline Punch", "Tablet", "2026-12-17T08:00:00.000Z")
        )
        queue("K-409", "1234", "out") // not clocked in: 409, synced
        queue("K-404", "0000", "in") // no such PIN: 404, dropped
        queue("K-OK", "5678", "in")
        // Opening the on-duty tab is enough to start the replay of the queue.
        tab(R.id.nav_duty)
        // An empty queue means every entry was removed, the 404 one included, not only those that
        // synced.
        waitFor("the replay") { prefs.getOfflineQueue().isEmpty() }
        // The count is 2: the 409 reply and K-OK; the dropped 404 is not counted.
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Synced 2 offline punches!" }
        val list = view<LinearLayout>(R.id.listOnDutyContainer)
        // Only K-OK opened a shift; the 409 clock-out closed nothing.
        waitFor("one row") { list.childCount == 1 }
        // The replayed punch keeps the time it was made.
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.tvDutyClockInTime).text.contains("17 Dec 2026"))
    }

    @Test
    fun onDutyTabListsClockedInStaff() {
        launchPaired()
        tab(R.id.nav_duty)
        // Waiting for the loaded status makes the empty label the result of the request, not the
        // state before it.
        waitFor("the status") { text(R.id.tvOnDutySub).isNotEmpty() }
        assertTrue(shown(R.id.tvOnDutyEmpty))

        tab(R.id.nav_clock)
        // Both PINs are off duty, so each punch is a clock-in.
        punch("1234")
        punch("5678")
        tab(R.id.nav_duty)
        val list = view<LinearLayout>(R.id.listOnDutyContainer)
        waitFor("two rows") { list.childCount == 2 }
        assertFalse(shown(R.id.tvOnDutyEmpty))
        assertEquals("2 On Duty", text(R.id.tvOnDutyPill))
        assertEquals("Cairo Road Branch • 2 staff currently clocked in", text(R.id.tvOnDutySub))
        // Rows follow the order shifts were opened, so the first clock-in is row 0.
        assertEquals("Mwila Banda", list.getChildAt(0).findViewById<TextView>(R.id.tvDutyName).text)
        assertEquals("HB-002 • Cashier • Afternoon", list.getChildAt(1).findViewById<TextView>(R.id.tvDutyRole).text)
        // Elapsed time is whole minutes, and 0m since the shift just began.
        assertEquals("0m", list.getChildAt(1).findViewById<TextView>(R.id.tvDutyElapsed).text)

        tab(R.id.nav_clock)
        // 1234 is on duty, so this punch closes the shift; the refresh leaves only 5678's row.
        punch("1234")
        tab(R.id.nav_duty)
        tap(R.id.btnRefreshDuty)
        waitFor("one row") { list.childCount == 1 }
    }

    @Test
    fun historyTabShowsRecentAttendance() {
        launchPaired()
        tab(R.id.nav_history)
        assertTrue(shown(R.id.tvHistoryEmpty))
        tab(R.id.nav_clock)
        // The three punches are 1234 in with a note, 1234 out with no note, and 5678 in; in and
        // out share one attendance record, so history has two rows.
        punch("1234", "Opened the ovens")
        punch("1234")
        punch("5678")
        tab(R.id.nav_history)
        tap(R.id.btnRefreshHistory)
        val list = view<LinearLayout>(R.id.listHistoryContainer)
        waitFor("two rows") { list.childCount == 2 }
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id)
        // Newest record first: 5678's shift was opened after 1234's.
        assertEquals("Chanda Phiri", row(0, R.id.tvLogName).text)
        assertEquals("ON DUTY (0m)", row(0, R.id.tvLogStatus).text)
        assertTrue(row(0, R.id.tvLogTimes).text.endsWith("OUT: Active Shift"))
        // An empty note hides the note line.
        assertEquals(View.GONE, row(0, R.id.tvLogNote).visibility)
        assertEquals("Mwila Banda", row(1, R.id.tvLogName).text)
        assertEquals("0.00 hrs", row(1, R.id.tvLogStatus).text)
        // The clock-out sent an empty note, and the server replaces a note only with a non-empty
        // one, so the clock-in note remains.
        assertEquals("Opened the ovens", row(1, R.id.tvLogNote).text)
        assertFalse(shown(R.id.tvHistoryEmpty))
    }

    @Test
    fun settingsSaveTestAndUnpair() {
        launchPaired()
        tab(R.id.nav_settings)
        // Settings show the URL used at pairing and the branch name with its id on the next line.
        assertEquals(url, text(R.id.etSettingsCloudUrl))
        assertEquals("Cairo Road Branch\n(BR-LSK-01)", text(R.id.tvSettingsBranch))
        type(R.id.etSettingsDeviceName, "Front Counter")
        view<SwitchCompat>(R.id.swAutoVerify4).isChecked = false
        tap(R.id.btnSaveSettings)
        waitFor("the health check") { view<Button>(R.id.btnSaveSettings).isEnabled }
        // The version number comes from the health reply.
        assertEquals("✅ Connected via Cloud Online (Sync v3)", text(R.id.tvSettingsTestResult))
        assertEquals("Front Counter", ClockPrefs(activity).deviceName)

        // Auto-verify is off: four digits wait, and a six-digit PIN shows six dots until Verify.
        tab(R.id.nav_clock)
        listOf(R.id.key2, R.id.key4, R.id.key6, R.id.key8).forEach { tap(it) }
        // Auto-verify is off, so four digits start no lookup and no fifth dot shows yet.
        assertFalse(shown(R.id.pinDot5))
        // Two digits make 246810; enterPin taps Verify only past four of its own digits, so it is
        // tapped below.
        enterPin("10")
        assertTrue(shown(R.id.pinDot6))
        assertFalse(shown(R.id.cardWorkerConfirm))
        tap(R.id.btnVerifyPin)
        waitFor("the confirm card") { shown(R.id.cardWorkerConfirm) }
        assertEquals("Natasha Mulenga", text(R.id.tvConfirmName))

        tab(R.id.nav_settings)
        type(R.id.etSettingsCloudUrl, downUrl)
        tap(R.id.btnSaveSettings)
        waitFor("the health check") { view<Button>(R.id.btnSaveSettings).isEnabled }
        // An unreachable URL is still saved, and the result text gives the failure after the
        // prefix.
        assertTrue(text(R.id.tvSettingsTestResult).startsWith("⚠️ Saved, but server unreachable: "))

        // Unpairing returns to the clock tab in setup mode, with the pairing card and not the pad.
        tap(R.id.btnUnpairBranch)
        assertTrue(shown(R.id.tabClock))
        assertTrue(shown(R.id.cardPairDevice))
        assertFalse(shown(R.id.cardPinPad))
        assertEquals("Staff Clock — Setup Required", text(R.id.tvHeaderBranch))
    }

    @Test
    fun localPosAnswersWhenCloudIsDown() {
        // The cloud URL is down and the local one answers, so pairing and punches go through the
        // local URL.
        launchPaired(cloud = downUrl, local = url)
        assertEquals("Local POS Wi-Fi", text(R.id.tvConnStatus))
        enterPin("1234")
        tap(R.id.btnPunchConfirm)
        waitFor("the receipt") { shown(R.id.cardPunchReceipt) }
        // The receipt names the channel that took the punch.
        assertTrue(text(R.id.tvReceiptDetail).endsWith("(Local POS Wi-Fi)"))
        assertEquals("Local POS Wi-Fi", text(R.id.tvConnStatus))
    }

    @Test
    fun keysVibrateAndOutcomesSoundAndVibrateWhenOn() {
        launchPaired()
        // The shadow keeps the length of the latest vibration, so each check sees only the most
        // recent one.
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        // Pairing success already played the ACK tone with a 60 ms vibration.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals(60L, vibrator.milliseconds)
        tap(R.id.key1)
        // A key press vibrates for 18 ms.
        assertEquals(18L, vibrator.milliseconds)
        // With the 1 tapped above this makes 1999, which the server rejects, so it gives the NACK
        // tone for 220 ms and a 140 ms vibration.
        enterPin("999") // 1999: no such PIN
        val nack = ShadowToneGenerator.getPlayedTones().last()
        assertEquals(ToneGenerator.TONE_PROP_NACK, nack.type())
        assertEquals(Duration.ofMillis(220), nack.duration())
        assertEquals(140L, vibrator.milliseconds)

        tab(R.id.nav_settings)
        view<SwitchCompat>(R.id.swSoundVibrate).isChecked = false
        tap(R.id.btnSaveSettings)
        tab(R.id.nav_clock)
        // The vibrator is reset and the tone count kept, so 0 ms and an unchanged count prove the
        // failed lookup below made no feedback.
        ShadowVibrator.reset()
        val tones = ShadowToneGenerator.getPlayedTones().size
        enterPin("9999")
        assertEquals(0L, vibrator.milliseconds)
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
    }
}
