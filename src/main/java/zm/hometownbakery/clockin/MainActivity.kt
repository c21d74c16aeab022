/*
 * Runs a shared staff time clock: it pairs the device to a branch, takes a 4–6 digit staff PIN,
 * looks the worker up and records a clock-in or clock-out, and shows who is on duty and recent
 * attendance. All network calls go through one single-thread executor, so requests run one at a
 * time in the order they were submitted, and every result is posted back to the main thread before
 * any view or field is touched. Shift state lives in the activity fields (the typed PIN, the
 * verified worker, the busy flag and the cached duty and history lists), while settings, pairing
 * and the offline punch queue live in ClockPrefs. When a lookup or punch fails on the network, the
 * punch is stored in that queue and replayed later by flushOfflineQueueAsync. That replay is
 * triggered on start, on resume, on tab switches, from the sync buttons and after a good
 * connection test.
 */
package zm.hometownbakery.clockin

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before anything else, because the client, the settings form and every
     * request read branch, access code and URLs from it.
     */
    private lateinit var prefs: ClockPrefs
    private lateinit var api: StaffClockApiClient

    // Shared Executor Thread
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Results from ioExecutor tasks are posted through this handler, so UI fields and views are
     * only touched on the main thread; it also drives the one-second clock tick and the receipt
     * countdown.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    // UI Components - Header & Navigation
    private lateinit var tvHeaderBranch: TextView
    /**
     * Its background drawable is tinted green or amber by setConnDotColor to show the outcome of
     * the last request.
     */
    private lateinit var viewConnDot: View
    private lateinit var tvConnStatus: TextView
    private lateinit var tvOnDutyPill: TextView

    /**
     * Only one of the four tab containers is visible at a time, as set by showTab.
     */
    private lateinit var tabClock: ScrollView
    private lateinit var tabOnDuty: ScrollView
    private lateinit var tabHistory: ScrollView
    private lateinit var tabSettings: ScrollView
    private lateinit var bottomNav: BottomNavigationView

    // UI Components - Clock Tab
    private lateinit var tvLiveClock: TextView
    private lateinit var tvLiveDate: TextView
    private lateinit var bannerOfflineQueue: LinearLayout
    private lateinit var tvOfflineQueueBanner: TextView
    private lateinit var btnBannerSyncNow: Button

    /**
     * Shown only while the device is unpaired; refreshHeaderAndMode swaps it with the PIN pad.
     */
    private lateinit var cardPairDevice: LinearLayout
    private lateinit var etPairCode: EditText
    private lateinit var etPairCloudUrl: EditText
    private lateinit var etPairLocalUrl: EditText
    private lateinit var tvPairError: TextView
    private lateinit var btnPairSubmit: Button

    private lateinit var cardPinPad: LinearLayout
    /**
     * Six dots, one per possible PIN digit; the last two stay hidden until a fifth or sixth digit
     * is typed.
     */
    private lateinit var pinDots: List<View>
    private lateinit var tvPinStatus: TextView
    private lateinit var btnVerifyPin: Button
    /**
     * Made visible only after a PIN lookup fails with a network error, and hidden again as soon as
     * the PIN changes.
     */
    private lateinit var layoutOfflinePunchFallback: LinearLayout
    private lateinit var btnOfflineClockIn: Button
    private lateinit var btnOfflineClockOut: Button

    private lateinit var cardWorkerConfirm: LinearLayout
    private lateinit var tvConfirmBadge: TextView
    private lateinit var tvConfirmName: TextView
    private lateinit var tvConfirmMeta: TextView
    private lateinit var tvConfirmShiftInfo: TextView
    private lateinit var etPunchNote: EditText
    private lateinit var btnPunchConfirm: Button
    private lateinit var btnPunchCancel: Button

    private lateinit var cardPunchReceipt: LinearLayout
    private lateinit var tvReceiptIcon: TextView
    private lateinit var tvReceiptTitle: TextView
    private lateinit var tvReceiptWorker: TextView
    private lateinit var tvReceiptDetail: TextView
    private lateinit var tvReceiptCountdown: TextView
    private lateinit var btnReceiptDone: Button

    // UI Components - On Duty Tab
    private lateinit var tvOnDutySub: TextView
    private lateinit var tvOnDutyEmpty: TextView
    private lateinit var listOnDutyContainer: LinearLayout
    private lateinit var btnRefreshDuty: Button

    // UI Components - History Tab
    private lateinit var cardHistoryOfflineQueue: LinearLayout
    private lateinit var tvHistoryOfflineCount: TextView
    private lateinit var tvHistoryOfflineList: TextView
    private lateinit var btnHistorySyncNow: Button
    private lateinit var tvHistoryEmpty: TextView
    private lateinit var listHistoryContainer: LinearLayout
    private lateinit var btnRefreshHistory: Button

    // UI Components - Settings Tab
    private lateinit var tvSettingsBranch: TextView
    private lateinit var btnUnpairBranch: Button
    private lateinit var etSettingsCloudUrl: EditText
    private lateinit var etSettingsLocalUrl: EditText
    private lateinit var etSettingsDeviceName: EditText
    private lateinit var swAutoVerify4: SwitchCompat
    private lateinit var swKioskAutoReset: SwitchCompat
    private lateinit var swSoundVibrate: SwitchCompat
    private lateinit var tvSettingsTestResult: TextView
    private lateinit var btnSaveSettings: Button

    // Current kiosk state
    private var currentPin = StringBuilder()
    /**
     * Set only after a successful PIN lookup and cleared by returnToPinPad; submitWorkerPunch does
     * nothing while it is null.
     */
    private var activeWorker: WorkerProfile? = null
    /**
     * The PIN that produced activeWorker, kept apart from currentPin so the punch request and any
     * queued copy use exactly the verified digits.
     */
    private var activeWorkerPin: String = ""
    /**
     * Cached from the last good status response; the clock tick re-renders it every second while
     * the On Duty tab is open, so elapsed times keep moving between fetches.
     */
    private var onDutyWorkers: List<OnDutyWorker> = emptyList()
    private var recentAttendance: List<AttendanceEntry> = emptyList()
    /**
     * Set on the main thread before pairing, PIN lookup or punch work is queued, and cleared in
     * the posted result, so double taps and keypad input are ignored while a request is in flight.
     */
    private var isBusy = false

    /**
     * Null when the tone generator could not be created, in which case playFeedback still vibrates
     * but plays no tone.
     */
    private var toneGen: ToneGenerator? = null
    /**
     * Counts down from 5 while a receipt is shown with auto-reset enabled.
     */
    private var receiptSecondsLeft = 0

    /**
     * These three display formats follow the device locale; they are only used on the main thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault())
    private val displayDateTimeFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
    /**
     * Produces the client timestamp sent with each punch: fixed US digits in UTC with a literal Z,
     * so the value does not depend on the device's locale or time zone.
     */
    private val isoUtcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Reschedules itself every second until onPause removes it, refreshing the clock and date and
     * any live elapsed-time text on screen.
     */
    private val clockTicker = object : Runnable {
        override fun run() {
            val now = Date()
            tvLiveClock.text = timeFormat.format(now)
            tvLiveDate.text = dateFormat.format(now)
            
            // Keeps the "active shift time" on the confirm card current while a worker decides.
            if (cardWorkerConfirm.visibility == View.VISIBLE) {
                activeWorker?.let { updateWorkerShiftSummary(it) }
            }
            
            if (tabOnDuty.visibility == View.VISIBLE && onDutyWorkers.isNotEmpty()) {
                renderOnDutyList()
            }
            
            uiHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Each tick lowers the counter by one; it stops without rescheduling if the receipt has been
     * hidden or auto-reset was switched off in the meantime.
     */
    private val receiptCountdownRunnable = object : Runnable {
        override fun run() {
            if (cardPunchReceipt.visibility == View.VISIBLE && prefs.kioskAutoReset) {
                receiptSecondsLeft--
                if (receiptSecondsLeft <= 0) {
                    // With a start of 5, the ticks show 4, 3, 2 and 1, and the fifth tick reaches
                    // 0 and goes back to the keypad, about five seconds after the receipt
                    // appeared.
                    returnToPinPad()
                } else {
                    tvReceiptCountdown.text = "Returning to PIN keypad in ${receiptSecondsLeft}s..."
                    uiHandler.postDelayed(this, 1000)
                }
            }
        }
    }

    /**
     * Builds prefs and the API client, binds views and listeners, fills the forms from prefs and
     * sets the paired or setup mode. When already paired, it queues an offline flush and a status
     * refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = ClockPrefs(this)
        api = StaffClockApiClient(prefs)

        // Creating a ToneGenerator can throw a RuntimeException on some devices; the app then runs
        // without sounds instead of failing to start.
        try {
            toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75)
        } catch (e: Exception) {
            toneGen = null
        }

        bindViews()
        setupListeners()

        syncSettingsInputs()
        refreshHeaderAndMode()
        updateOfflineQueueBanners()

        if (prefs.isPaired) {
            // The flush is queued before the status fetch, so on the single-thread executor any
            // replayed punches are sent before the on-duty list is fetched.
            flushOfflineQueueAsync(silent = true)
            refreshBranchStatusAsync(silent = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first guarantees only one ticker loop runs, even if onResume comes after a
        // resume without a matching pause.
        uiHandler.removeCallbacks(clockTicker)
        uiHandler.post(clockTicker)
        if (prefs.isPaired) {
            flushOfflineQueueAsync(silent = true)
            refreshBranchStatusAsync(silent = true)
        }
    }

    /**
     * Stops both repeating runnables while the screen is not in front, so neither keeps touching
     * views in the background.
     */
    override fun onPause() {
        super.onPause()
        uiHandler.removeCallbacks(clockTicker)
        uiHandler.removeCallbacks(receiptCountdownRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            toneGen?.release()
        } catch (e: Exception) {}
        // Interrupts any running request and drops queued ones; results already posted to
        // uiHandler may still arrive.
        ioExecutor.shutdownNow()
    }

    /**
     * Looks up every view once; all the lateinit view fields are safe to use only after this has
     * run.
     */
    private fun bindViews() {
        tvHeaderBranch = findViewById(R.id.tvHeaderBranch)
        viewConnDot = findViewById(R.id.viewConnDot)
        tvConnStatus = findViewById(R.id.tvConnStatus)
        tvOnDutyPill = findViewById(R.id.tvOnDutyPill)

        tabClock = findViewById(R.id.tabClock)
        tabOnDuty = findViewById(R.id.tabOnDuty)
        tabHistory = findViewById(R.id.tabHistory)
        tabSettings = findViewById(R.id.tabSettings)
        bottomNav = findViewById(R.id.bottomNav)

        tvLiveClock = findViewById(R.id.tvLiveClock)
        tvLiveDate = findViewById(R.id.tvLiveDate)
        bannerOfflineQueue = findViewById(R.id.bannerOfflineQueue)
        tvOfflineQueueBanner = findViewById(R.id.tvOfflineQueueBanner)
        btnBannerSyncNow = findViewById(R.id.btnBannerSyncNow)

        cardPairDevice = findViewById(R.id.cardPairDevice)
        etPairCode = findViewById(R.id.etPairCode)
        etPairCloudUrl = findViewById(R.id.etPairCloudUrl)
        etPairLocalUrl = findViewById(R.id.etPairLocalUrl)
        tvPairError = findViewById(R.id.tvPairError)
        btnPairSubmit = findViewById(R.id.btnPairSubmit)

        cardPinPad = findViewById(R.id.cardPinPad)
        pinDots = listOf(
            findViewById(R.id.pinDot1), findViewById(R.id.pinDot2),
            findViewById(R.id.pinDot3), findViewById(R.id.pinDot4),
            findViewById(R.id.pinDot5), findViewById(R.id.pinDot6)
        )
        tvPinStatus = findViewById(R.id.tvPinStatus)
        btnVerifyPin = findViewById(R.id.btnVerifyPin)
        layoutOfflinePunchFallback = findViewById(R.id.layoutOfflinePunchFallback)
        btnOfflineClockIn = findViewById(R.id.btnOfflineClockIn)
        btnOfflineClockOut = findViewById(R.id.btnOfflineClockOut)

        cardWorkerConfirm = findViewById(R.id.cardWorkerConfirm)
        tvConfirmBadge = findViewById(R.id.tvConfirmBadge)
        tvConfirmName = findViewById(R.id.tvConfirmName)
        tvConfirmMeta = findViewById(R.id.tvConfirmMeta)
        tvConfirmShiftInfo = findViewById(R.id.tvConfirmShiftInfo)
        etPunchNote = findViewById(R.id.etPunchNote)
        btnPunchConfirm = findViewById(R.id.btnPunchConfirm)
        btnPunchCancel = findViewById(R.id.btnPunchCancel)

        cardPunchReceipt = findViewById(R.id.cardPunchReceipt)
        tvReceiptIcon = findViewById(R.id.tvReceiptIcon)
        tvReceiptTitle = findViewById(R.id.tvReceiptTitle)
        tvReceiptWorker = findViewById(R.id.tvReceiptWorker)
        tvReceiptDetail = findViewById(R.id.tvReceiptDetail)
        tvReceiptCountdown = findViewById(R.id.tvReceiptCountdown)
        btnReceiptDone = findViewById(R.id.btnReceiptDone)

        tvOnDutySub = findViewById(R.id.tvOnDutySub)
        tvOnDutyEmpty = findViewById(R.id.tvOnDutyEmpty)
        listOnDutyContainer = findViewById(R.id.listOnDutyContainer)
        btnRefreshDuty = findViewById(R.id.btnRefreshDuty)

        cardHistoryOfflineQueue = findViewById(R.id.cardHistoryOfflineQueue)
        tvHistoryOfflineCount = findViewById(R.id.tvHistoryOfflineCount)
        tvHistoryOfflineList = findViewById(R.id.tvHistoryOfflineList)
        btnHistorySyncNow = findViewById(R.id.btnHistorySyncNow)
        tvHistoryEmpty = findViewById(R.id.tvHistoryEmpty)
        listHistoryContainer = findViewById(R.id.listHistoryContainer)
        btnRefreshHistory = findViewById(R.id.btnRefreshHistory)

        tvSettingsBranch = findViewById(R.id.tvSettingsBranch)
        btnUnpairBranch = findViewById(R.id.btnUnpairBranch)
        etSettingsCloudUrl = findViewById(R.id.etSettingsCloudUrl)
        etSettingsLocalUrl = findViewById(R.id.etSettingsLocalUrl)
        etSettingsDeviceName = findViewById(R.id.etSettingsDeviceName)
        swAutoVerify4 = findViewById(R.id.swAutoVerify4)
        swKioskAutoReset = findViewById(R.id.swKioskAutoReset)
        swSoundVibrate = findViewById(R.id.swSoundVibrate)
        tvSettingsTestResult = findViewById(R.id.tvSettingsTestResult)
        btnSaveSettings = findViewById(R.id.btnSaveSettings)
    }

    /**
     * Wires navigation, keypad, note chips and buttons. Every action goes through the methods
     * below, so the isBusy checks in those methods also cover the buttons.
     */
    private fun setupListeners() {
        bottomNav.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }

        btnPairSubmit.setOnClickListener { submitPairing() }

        // Maps each digit key to the character it appends to the PIN.
        listOf(
            R.id.key0 to '0', R.id.key1 to '1', R.id.key2 to '2', R.id.key3 to '3',
            R.id.key4 to '4', R.id.key5 to '5', R.id.key6 to '6', R.id.key7 to '7',
            R.id.key8 to '8', R.id.key9 to '9'
        ).forEach { (id, char) -> findViewById<Button>(id).setOnClickListener { onDigitPressed(char) } }

        // Clear works even while busy because clearPin does not check isBusy, unlike the back key
        // below.
        findViewById<Button>(R.id.keyClear).setOnClickListener { vibrateKey(); clearPin() }
        findViewById<Button>(R.id.keyBack).setOnClickListener {
            vibrateKey()
            // Backspace is ignored while a request runs, so the PIN a lookup was started with is
            // not edited under it.
            if (currentPin.isNotEmpty() && !isBusy) {
                currentPin.deleteCharAt(currentPin.length - 1)
                updatePinDots()
                tvPinStatus.text = ""
                // The offline buttons belong to the PIN that failed to verify, so any edit hides
                // them.
                layoutOfflinePunchFallback.visibility = View.GONE
            }
        }

        btnVerifyPin.setOnClickListener { verifyEnteredPin() }
        btnOfflineClockIn.setOnClickListener { queueOfflinePunch("in") }
        btnOfflineClockOut.setOnClickListener { queueOfflinePunch("out") }

        // Each chip fills the punch note with a fixed label and puts the cursor at its end, so
        // staff can add to it.
        listOf(
            R.id.chipMorning to "Morning Shift",
            R.id.chipAfternoon to "Afternoon Shift",
            R.id.chipNight to "Night Bake",
            R.id.chipOvertime to "Overtime"
        ).forEach { (id, note) ->
            findViewById<Button>(id).setOnClickListener {
                vibrateKey()
                etPunchNote.setText(note)
                etPunchNote.setSelection(note.length)
            }
        }

        btnPunchConfirm.setOnClickListener { submitWorkerPunch() }
        btnPunchCancel.setOnClickListener { returnToPinPad() }
        btnReceiptDone.setOnClickListener { returnToPinPad() }
        btnBannerSyncNow.setOnClickListener { flushOfflineQueueAsync(silent = false) }
        btnHistorySyncNow.setOnClickListener { flushOfflineQueueAsync(silent = false) }
        btnRefreshDuty.setOnClickListener { refreshBranchStatusAsync(silent = false) }
        btnRefreshHistory.setOnClickListener { refreshBranchStatusAsync(silent = false) }

        // Clears stored pairing and both cached lists, then switches the UI back to setup mode on
        // the clock tab; the offline queue is not cleared here.
        btnUnpairBranch.setOnClickListener {
            prefs.clearPairing()
            onDutyWorkers = emptyList()
            recentAttendance = emptyList()
            refreshHeaderAndMode()
            bottomNav.selectedItemId = R.id.nav_clock
            Toast.makeText(this, "Device unpaired. Enter Branch Access Code to re-pair.", Toast.LENGTH_SHORT).show()
        }

        btnSaveSettings.setOnClickListener { saveAndTestSettings() }
    }

    /**
     * Sets visibility from the chosen menu id. For the duty and history tabs it first renders the
     * cached lists straight away, and the queued flush and refresh re-render them when fresh data
     * arrives.
     */
    private fun showTab(menuId: Int) {
        tabClock.visibility = if (menuId == R.id.nav_clock) View.VISIBLE else View.GONE
        tabOnDuty.visibility = if (menuId == R.id.nav_duty) View.VISIBLE else View.GONE
        tabHistory.visibility = if (menuId == R.id.nav_history) View.VISIBLE else View.GONE
        tabSettings.visibility = if (menuId == R.id.nav_settings) View.VISIBLE else View.GONE

        if (menuId == R.id.nav_duty || menuId == R.id.nav_history) {
            if (prefs.isPaired) {
                flushOfflineQueueAsync(silent = true)
                refreshBranchStatusAsync(silent = true)
            }
            renderOnDutyList()
            renderHistoryList()
        } else if (menuId == R.id.nav_settings) {
            // Reloads the form from prefs, which discards any unsaved edits left from a previous
            // visit.
            syncSettingsInputs()
        }
    }

    /**
     * Copies stored values into both the pairing card and the settings form, so the two URL fields
     * always start out matching prefs.
     */
    private fun syncSettingsInputs() {
        etPairCloudUrl.setText(prefs.cloudUrl)
        etPairLocalUrl.setText(prefs.localPosUrl)

        etSettingsCloudUrl.setText(prefs.cloudUrl)
        etSettingsLocalUrl.setText(prefs.localPosUrl)
        etSettingsDeviceName.setText(prefs.deviceName)
        swAutoVerify4.isChecked = prefs.autoVerifyFourDigits
        swKioskAutoReset.isChecked = prefs.kioskAutoReset
        swSoundVibrate.isChecked = prefs.soundAndVibrate

        tvSettingsBranch.text = if (prefs.isPaired) {
            "${prefs.branchName}\n(${prefs.branchId})"
        } else {
            "Not paired yet — go to Clock tab to pair"
        }
    }

    /**
     * Chooses between setup mode and PIN mode from prefs.isPaired, then re-syncs the forms.
     */
    private fun refreshHeaderAndMode() {
        if (prefs.isPaired) {
            tvHeaderBranch.text = prefs.branchName.ifBlank { "Paired Branch" }
            cardPairDevice.visibility = View.GONE
            
            // A confirm or receipt card that is already showing is left in place, so a pairing or
            // refresh result arriving mid-punch does not jump back to the keypad.
            if (cardWorkerConfirm.visibility != View.VISIBLE && cardPunchReceipt.visibility != View.VISIBLE) {
                cardPinPad.visibility = View.VISIBLE
            }
        } else {
            tvHeaderBranch.text = "Staff Clock — Setup Required"
            tvConnStatus.text = "Enter Branch Code to connect"
            setConnDotColor(R.color.bakery_amber)
            tvOnDutyPill.text = "0 On Duty"
            cardPairDevice.visibility = View.VISIBLE
            cardPinPad.visibility = View.GONE
            cardWorkerConfirm.visibility = View.GONE
            cardPunchReceipt.visibility = View.GONE

        }
        syncSettingsInputs()
    }

    private fun setConnDotColor(colorRes: Int) {
        // mutate() gives this view its own copy of the drawable, so the tint does not carry over
        // to other views sharing the same background resource.
        viewConnDot.background?.mutate()?.setTint(ContextCompat.getColor(this, colorRes))
    }

    /**
     * Validates the code, stores the URLs, then asks the server to pair in the background. On
     * success it saves the branch together with the code used as the access code for later
     * requests, and moves to PIN mode.
     */
    private fun submitPairing() {
        if (isBusy) return
        // Spaces are trimmed and the code is upper-cased, so " ab12 " is sent and stored as
        // "AB12".
        val code = etPairCode.text.toString().trim().uppercase()
        val cloudUrl = etPairCloudUrl.text.toString().trim().ifBlank { "https://bakery.example" }
        val localUrl = etPairLocalUrl.text.toString().trim()

        if (code.isEmpty()) {
            tvPairError.text = "Please enter your Branch Access Code or Staff PIN."
            tvPairError.visibility = View.VISIBLE
            return
        }

        // The URLs are written to prefs before the request is queued, and they stay saved even if
        // pairing then fails.
        prefs.cloudUrl = cloudUrl
        prefs.localPosUrl = localUrl
        tvPairError.visibility = View.GONE

        isBusy = true
        btnPairSubmit.isEnabled = false
        btnPairSubmit.text = "Connecting..."

        ioExecutor.execute {
            val result = api.pairDevice(code)
            uiHandler.post {
                isBusy = false
                btnPairSubmit.isEnabled = true
                btnPairSubmit.text = "Pair Staff Clock Device"

                if (result.ok && result.data != null) {
                    val pr = result.data
                    // The typed code is what later lookups, punches and status fetches send as
                    // prefs.accessCode.
                    prefs.savePairedBranch(pr.branch.id, pr.branch.name, pr.branch.address, code)
                    etPairCode.setText("") // Clear code input
                    
                    tvConnStatus.text = result.sourceLabel
                    setConnDotColor(R.color.status_green)
                    tvOnDutyPill.text = "${pr.onDutyCount} On Duty"
                    
                    playFeedback(true)
                    // Resets any half-entered PIN and shows the keypad before the header and mode
                    // are refreshed.
                    returnToPinPad()
                    refreshHeaderAndMode()
                    refreshBranchStatusAsync(silent = true)
                    
                    Toast.makeText(this, "Paired to ${pr.branch.name}!", Toast.LENGTH_SHORT).show()
                } else {
                    tvPairError.text = result.error.ifBlank { "Unable to pair device." }
                    tvPairError.visibility = View.VISIBLE
                    playFeedback(false)
                }
            }
        }
    }

    /**
     * Accepts at most six digits and none while busy; every keypress clears the status line and
     * hides the offline fallback.
     */
    private fun onDigitPressed(digit: Char) {
        if (isBusy || currentPin.length >= 6) return
        vibrateKey()
        currentPin.append(digit)
        updatePinDots()
        tvPinStatus.text = ""
        layoutOfflinePunchFallback.visibility = View.GONE

        // Auto-verify on 4 digits if setting is enabled
        if (currentPin.length == 4 && prefs.autoVerifyFourDigits) {
            // This fires only when the length becomes exactly 4, so after a failed lookup keeps a
            // 4-digit PIN, a fifth digit does not trigger another automatic check.
            verifyEnteredPin()
        }
    }

    private fun clearPin() {
        currentPin.clear()
        updatePinDots()
        tvPinStatus.text = ""
        layoutOfflinePunchFallback.visibility = View.GONE
    }

    /**
     * Fills the first curLen dots. For example, with 5 digits dots 1–5 are filled, dot 5 is shown
     * and dot 6 stays hidden; the first four dots are always shown.
     */
    private fun updatePinDots() {
        val curLen = currentPin.length
        for (i in pinDots.indices) {
            val dot = pinDots[i]
            // The 5th and 6th dots only appear once they are used
            if (i >= 4) {
                // With curLen 4 both extra dots are gone, with 5 only the sixth is gone, and with
                // 6 both are shown.
                dot.visibility = if (curLen > i) View.VISIBLE else View.GONE
            }
            dot.setBackgroundResource(if (i < curLen) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty)
        }
    }

    /**
     * Sends the typed PIN for lookup and handles three outcomes: a found worker opens the confirm
     * card, a network error offers offline punching, and any other failure clears the PIN.
     */
    private fun verifyEnteredPin() {
        if (isBusy) return
        val pin = currentPin.toString()
        // Manual verify with fewer than four digits only shows a hint and sends nothing.
        if (pin.length < 4) {
            tvPinStatus.setTextColor(ContextCompat.getColor(this, R.color.status_red))
            tvPinStatus.text = "Enter at least 4 digits"
            return
        }

        isBusy = true
        btnVerifyPin.isEnabled = false
        btnVerifyPin.text = "Checking PIN..."
        tvPinStatus.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
        tvPinStatus.text = "Verifying worker..."
        layoutOfflinePunchFallback.visibility = View.GONE

        ioExecutor.execute {
            val result = api.lookupWorker(prefs.branchId, prefs.accessCode, pin)
            uiHandler.post {
                isBusy = false
                btnVerifyPin.isEnabled = true
                btnVerifyPin.text = "Verify PIN"

                if (result.ok && result.data != null) {
                    tvConnStatus.text = result.sourceLabel
                    setConnDotColor(R.color.status_green)
                    val worker = result.data.employee
                    activeWorker = worker
                    // The PIN is captured here because currentPin may still change before the
                    // worker confirms.
                    activeWorkerPin = pin
                    showWorkerConfirmCard(worker)
                } else if (result.isNetworkError) {
                    // Network fail - offer offline punching
                    tvConnStatus.text = "Offline — Queue Mode"
                    setConnDotColor(R.color.bakery_amber)
                    tvPinStatus.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
                    tvPinStatus.text = "No connection (${result.error}). Use Offline Queue below:"
                    // currentPin is kept in this branch so the offline clock-in and clock-out
                    // buttons can queue it.
                    layoutOfflinePunchFallback.visibility = View.VISIBLE
                    playFeedback(false)
                } else {
                    tvPinStatus.setTextColor(ContextCompat.getColor(this, R.color.status_red))
                    tvPinStatus.text = result.error.ifBlank { "Invalid Staff PIN" }
                    playFeedback(false)
                    // On a rejected PIN the digits are wiped so the next worker starts from an
                    // empty keypad.
                    currentPin.clear()
                    updatePinDots()
                }
            }
        }
    }

    /**
     * Swaps the keypad for the confirm card and sets the badge, the button colour and the label
     * from whether the worker is already clocked in.
     */
    private fun showWorkerConfirmCard(worker: WorkerProfile) {
        cardPinPad.visibility = View.GONE
        cardPunchReceipt.visibility = View.GONE
        cardWorkerConfirm.visibility = View.VISIBLE

        tvConfirmName.text = worker.fullName
        val rolesStr = worker.roles.joinToString(", ")
        // Uses the joined role list when present, otherwise falls back to the single role field;
        // for example, roles ["Baker","Cashier"] show as "Baker, Cashier".
        val roleText = if (rolesStr.isNotBlank()) rolesStr else worker.role
        tvConfirmMeta.text = "${worker.empCode} • $roleText • ${worker.shiftType} Shift"
        etPunchNote.setText("") // Reset note field
        
        updateWorkerShiftSummary(worker)

        if (worker.clockedIn) {
            tvConfirmBadge.text = "● CURRENTLY ON DUTY"
            tvConfirmBadge.setTextColor(ContextCompat.getColor(this, R.color.status_green))
            btnPunchConfirm.setBackgroundResource(R.drawable.btn_clock_out_bg)
            btnPunchConfirm.text = "CLOCK OUT NOW"
        } else {
            tvConfirmBadge.text = "○ CURRENTLY OFF DUTY"
            tvConfirmBadge.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
            btnPunchConfirm.setBackgroundResource(R.drawable.btn_clock_in_bg)
            btnPunchConfirm.text = "CLOCK IN NOW"
        }

        // Only a clock-in is blocked for a non-active account; a worker who is clocked in can
        // always clock out. For example, status "suspended" while off duty shows "Account
        // SUSPENDED" on a disabled button.
        if (!worker.clockedIn && !worker.status.equals("active", ignoreCase = true)) {
            btnPunchConfirm.isEnabled = false
            btnPunchConfirm.text = "Account ${worker.status.uppercase()}"
        } else {
            btnPunchConfirm.isEnabled = true
        }
    }

    /**
     * Also called every second by clockTicker, so the elapsed time on the confirm card stays
     * current.
     */
    private fun updateWorkerShiftSummary(worker: WorkerProfile) {
        // Both clockedIn and a non-empty activeClockIn are needed to show times; otherwise the
        // ready-to-clock-in text is shown.
        if (worker.clockedIn && worker.activeClockIn.isNotEmpty()) {
            val timeStr = formatIsoDateTime(worker.activeClockIn)
            val elapsed = formatElapsedDuration(worker.activeClockIn)
            tvConfirmShiftInfo.text = "Clocked in at $timeStr\nActive shift time: $elapsed • ${worker.branchName}"
        } else {
            tvConfirmShiftInfo.text = "Ready to clock in for ${worker.shiftType} shift at ${worker.branchName}."
        }
    }

    /**
     * Decides in or out from the worker's state as of the lookup, sends the punch, and either
     * shows a receipt, queues the punch on a network failure, or keeps the confirm card for a
     * retry.
     */
    private fun submitWorkerPunch() {
        val worker = activeWorker ?: return
        if (isBusy) return

        val action = if (worker.clockedIn) "out" else "in"
        val note = etPunchNote.text.toString().trim()
        // The timestamp and key are made once, before the request, so a queued copy carries the
        // same time and the same key as the attempt that failed.
        val clientTime = isoUtcFormat.format(Date())
        // The key is "CLOCK-", then the first 12 characters of a random UUID string, then the
        // current epoch milliseconds.
        val idemKey = "CLOCK-${UUID.randomUUID().toString().take(12)}-${System.currentTimeMillis()}"
        // The PIN is taken now as well, since Cancel clears the field while the request runs.
        val pin = activeWorkerPin

        isBusy = true
        btnPunchConfirm.isEnabled = false
        btnPunchConfirm.text = if (action == "in") "Clocking IN..." else "Clocking OUT..."

        ioExecutor.execute {
            val result = api.punch(
                prefs.branchId, prefs.accessCode, pin, action,
                note, prefs.deviceName, clientTime, idemKey
            )
            uiHandler.post {
                isBusy = false
                btnPunchConfirm.isEnabled = true

                if (result.ok && result.data != null) {
                    val pr = result.data
                    tvConnStatus.text = result.sourceLabel
                    setConnDotColor(R.color.status_green)
                    tvOnDutyPill.text = "${pr.onDutyCount} On Duty"
                    playFeedback(true)

                    // Clock-in versus clock-out is taken from the server's reply here, not from
                    // the action that was sent.
                    val isClockIn = pr.action == "clocked_in"
                    val detailStr = if (isClockIn) {
                        "${displayDateTimeFormat.format(Date())} • ${pr.employee.branchName}\nSynced live with Owner Portal (${result.sourceLabel})"
                    } else {
                        // A missing attendance record counts as 0.0 hours; for example, 7.5 is
                        // shown as "7.50 hrs".
                        val duration = pr.attendance?.hoursWorked ?: 0.0
                        val hoursFmt = String.format(Locale.US, "%.2f", duration)
                        "${displayDateTimeFormat.format(Date())} • Shift duration: ${hoursFmt} hrs\nSynced live with Owner Portal (${result.sourceLabel})"
                    }

                    showReceiptCard(isClockIn, false, pr.employee.fullName, detailStr)
                    // Refetches the on-duty list and history so the other tabs match the punch
                    // just recorded.
                    refreshBranchStatusAsync(silent = true)
                } else if (result.isNetworkError) {
                    // Network fail on submit - queue it locally
                    prefs.enqueueOfflinePunch(
                        OfflinePunch(idemKey, prefs.branchId, prefs.accessCode, pin, action, note, prefs.deviceName, clientTime)
                    )
                    tvConnStatus.text = "Offline — Saved to Queue"
                    setConnDotColor(R.color.bakery_amber)
                    updateOfflineQueueBanners()
                    // Success feedback is played because the punch is stored locally and will be
                    // replayed by flushOfflineQueueAsync.
                    playFeedback(true)

                    showReceiptCard(
                        action == "in", true, worker.fullName,
                        "${displayDateTimeFormat.format(Date())}\nSaved on device — will sync automatically when online."
                    )
                } else {
                    playFeedback(false)
                    // Restores the label that was swapped for "Clocking…", so the worker can retry
                    // from the same card.
                    btnPunchConfirm.text = if (action == "in") "CLOCK IN NOW" else "CLOCK OUT NOW"
                    Toast.makeText(this, result.error.ifBlank { "Punch failed" }, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Queues a punch straight from the typed PIN, with no lookup, after verification failed for
     * lack of a connection. It needs at least four digits and uses a fixed note.
     */
    private fun queueOfflinePunch(action: String) {
        val pin = currentPin.toString()
        if (pin.length < 4) {
            Toast.makeText(this, "Enter your 4–6 digit Staff PIN first.", Toast.LENGTH_SHORT).show()
            return
        }

        val clientTime = isoUtcFormat.format(Date())
        val idemKey = "CLOCK-${UUID.randomUUID().toString().take(12)}-${System.currentTimeMillis()}"

        prefs.enqueueOfflinePunch(
            OfflinePunch(idemKey, prefs.branchId, prefs.accessCode, pin, action, "Offline Punch", prefs.deviceName, clientTime)
        )
        updateOfflineQueueBanners()
        playFeedback(true)

        // The receipt shows only the last two PIN digits; for example, PIN 482915 shows as "Staff
        // PIN ••••15".
        showReceiptCard(
            action == "in", true, "Staff PIN ••••${pin.takeLast(2)}",
            "${displayDateTimeFormat.format(Date())}\nSaved offline — tap Sync once Wi-Fi or mobile data returns."
        )
    }

    /**
     * Shows the outcome card, picks the icon, title and colour (an offline save takes priority
     * over in or out), and starts the auto-reset countdown when that setting is on.
     */
    private fun showReceiptCard(isClockIn: Boolean, isOfflineQueued: Boolean, workerName: String, detail: String) {
        cardPinPad.visibility = View.GONE
        cardWorkerConfirm.visibility = View.GONE
        cardPunchReceipt.visibility = View.VISIBLE

        if (isOfflineQueued) {
            tvReceiptIcon.text = "📦"
            tvReceiptTitle.text = if (isClockIn) "Clock IN Saved Offline" else "Clock OUT Saved Offline"
            tvReceiptTitle.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
        } else if (isClockIn) {
            tvReceiptIcon.text = "✅"
            tvReceiptTitle.text = "Clocked IN Successfully"
            tvReceiptTitle.setTextColor(ContextCompat.getColor(this, R.color.status_green))
        } else {
            tvReceiptIcon.text = "👋"
            tvReceiptTitle.text = "Clocked OUT Successfully"
            tvReceiptTitle.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
        }

        tvReceiptWorker.text = workerName
        tvReceiptDetail.text = detail

        // Any countdown still pending is cancelled first, so a new receipt never has two runnables
        // decrementing the same counter.
        uiHandler.removeCallbacks(receiptCountdownRunnable)
        if (prefs.kioskAutoReset) {
            receiptSecondsLeft = 5
            tvReceiptCountdown.visibility = View.VISIBLE
            tvReceiptCountdown.text = "Returning to PIN keypad in ${receiptSecondsLeft}s..."
            uiHandler.postDelayed(receiptCountdownRunnable, 1000)
        } else {
            tvReceiptCountdown.visibility = View.GONE
        }
    }

    /**
     * Drops the verified worker and PIN, clears the keypad and hides both cards; the keypad itself
     * reappears only while the device is paired.
     */
    private fun returnToPinPad() {
        uiHandler.removeCallbacks(receiptCountdownRunnable)
        activeWorker = null
        activeWorkerPin = ""
        clearPin()
        cardWorkerConfirm.visibility = View.GONE
        cardPunchReceipt.visibility = View.GONE
        cardPinPad.visibility = if (prefs.isPaired) View.VISIBLE else View.GONE
    }

    /**
     * Reads the stored queue and shows or hides both the clock-tab banner and the history card
     * from its size; for example, 1 gives "1 offline punch" and 3 gives "3 offline punches".
     */
    private fun updateOfflineQueueBanners() {
        val queue = prefs.getOfflineQueue()
        val count = queue.size
        if (count > 0) {
            bannerOfflineQueue.visibility = View.VISIBLE
            tvOfflineQueueBanner.text = "$count offline punch${if (count == 1) "" else "es"} waiting to sync"
            cardHistoryOfflineQueue.visibility = View.VISIBLE
            tvHistoryOfflineCount.text = "Pending Offline Punches ($count)"
            tvHistoryOfflineList.text = queue.joinToString("\n") { punch ->
                val actionStr = if (punch.action == "out") "CLOCK OUT" else "CLOCK IN"
                "• $actionStr • PIN ••${punch.pin.takeLast(2)} • ${formatIsoDateTime(punch.clientTimestamp)}"
            }
        } else {
            bannerOfflineQueue.visibility = View.GONE
            cardHistoryOfflineQueue.visibility = View.GONE
        }
    }

    /**
     * Replays queued punches in order in the background, using the same idempotency key each one
     * was queued with, and then refreshes the banners. A success toast appears whenever at least
     * one punch was sent; a failure toast appears only when not silent.
     */
    private fun flushOfflineQueueAsync(silent: Boolean) {
        // The queue is checked on the calling thread, then read again when the task runs, so a
        // flush queued behind another does not resend what that one already synced.
        if (prefs.getOfflineQueue().isEmpty()) return

        ioExecutor.execute {
            var syncedCount = 0
            var failedCount = 0
            
            for (punch in prefs.getOfflineQueue()) {
                val result = api.punch(
                    punch.branchId, punch.accessCode, punch.pin, punch.action,
                    punch.note, punch.deviceName, punch.clientTimestamp, punch.idempotencyKey
                )
                // A 409 reply is handled like a success, so the punch leaves the queue and counts
                // as synced.
                if (result.ok || result.httpCode == 409) {
                    prefs.removeOfflinePunch(punch.idempotencyKey)
                    syncedCount++
                    continue
                }
                // Any other 4xx reply that is not a network error removes the punch for good; it
                // is counted as failed, not synced.
                if (!result.isNetworkError && result.httpCode in 400..499) {
                    // Rejected by the server: drop it from the queue instead of retrying
                    prefs.removeOfflinePunch(punch.idempotencyKey)
                    failedCount++
                    continue
                }
                // Connection or server trouble: stop and keep the rest queued
                failedCount++
                break
            }

            uiHandler.post {
                updateOfflineQueueBanners()
                if (syncedCount > 0) {
                    refreshBranchStatusAsync(silent = true)
                    Toast.makeText(this, "Synced $syncedCount offline punch${if (syncedCount == 1) "" else "es"}!", Toast.LENGTH_SHORT).show()
                } else if (!silent && failedCount > 0) {
                    Toast.makeText(this, "Still offline — punches remain safely queued.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Fetches on-duty staff and recent logs for the paired branch. On success it replaces both
     * caches and re-renders; on a network error it only marks the header offline and keeps the
     * cached lists.
     */
    private fun refreshBranchStatusAsync(silent: Boolean) {
        if (!prefs.isPaired) return
        
        ioExecutor.execute {
            val result = api.fetchStatus(prefs.branchId, prefs.accessCode)
            uiHandler.post {
                if (result.ok && result.data != null) {
                    val sr = result.data
                    onDutyWorkers = sr.onDuty
                    recentAttendance = sr.recentLogs
                    
                    // A blank branch name from the server falls back to the stored name.
                    tvHeaderBranch.text = sr.branch.name.ifBlank { prefs.branchName }
                    tvOnDutyPill.text = "${sr.onDutyCount} On Duty"
                    tvOnDutySub.text = "${sr.branch.name} • ${sr.onDutyCount} staff currently clocked in"
                    
                    tvConnStatus.text = result.sourceLabel
                    setConnDotColor(R.color.status_green)
                    
                    renderOnDutyList()
                    renderHistoryList()
                } else if (result.isNetworkError) {
                    tvConnStatus.text = "Offline — Queue Ready"
                    setConnDotColor(R.color.bakery_amber)
                    if (!silent) {
                        Toast.makeText(this, "Offline: ${result.error}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (!silent) Toast.makeText(this, result.error.ifBlank { "Unable to refresh" }, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Rebuilds every row from onDutyWorkers on each call, including each second from clockTicker,
     * so elapsed times are recomputed against the current time.
     */
    private fun renderOnDutyList() {
        listOnDutyContainer.removeAllViews()
        if (onDutyWorkers.isEmpty()) {
            tvOnDutyEmpty.visibility = View.VISIBLE
            return
        }
        tvOnDutyEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(this)
        for (worker in onDutyWorkers) {
            val view = inflater.inflate(R.layout.item_on_duty, listOnDutyContainer, false)
            view.findViewById<TextView>(R.id.tvDutyName).text = worker.fullName
            view.findViewById<TextView>(R.id.tvDutyRole).text = "${worker.empCode} • ${worker.role} • ${worker.shiftType}"
            view.findViewById<TextView>(R.id.tvDutyClockInTime).text = "In: ${formatIsoDateTime(worker.clockIn)}"
            view.findViewById<TextView>(R.id.tvDutyElapsed).text = formatElapsedDuration(worker.clockIn)
            listOnDutyContainer.addView(view)
        }
    }

    /**
     * Refreshes the pending-offline card first, so it stays current even when the attendance list
     * is empty.
     */
    private fun renderHistoryList() {
        updateOfflineQueueBanners()
        listHistoryContainer.removeAllViews()
        if (recentAttendance.isEmpty()) {
            tvHistoryEmpty.visibility = View.VISIBLE
            return
        }
        tvHistoryEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(this)
        for (log in recentAttendance) {
            val view = inflater.inflate(R.layout.item_attendance_log, listHistoryContainer, false)
            view.findViewById<TextView>(R.id.tvLogName).text = log.employeeName
            
            val statusView = view.findViewById<TextView>(R.id.tvLogStatus)
            // A row counts as on duty when its status says so or when it has no clock-out time
            // yet; only finished rows show hours worked.
            if (log.status == "clocked_in" || log.clockOut.isBlank()) {
                statusView.text = "ON DUTY (${formatElapsedDuration(log.clockIn)})"
                statusView.setTextColor(ContextCompat.getColor(this, R.color.status_green))
            } else {
                val hoursFmt = String.format(Locale.US, "%.2f", log.hoursWorked)
                statusView.text = "$hoursFmt hrs"
                statusView.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
            }

            val inStr = formatIsoDateTime(log.clockIn)
            val outStr = if (log.clockOut.isNotBlank()) formatIsoDateTime(log.clockOut) else "Active Shift"
            view.findViewById<TextView>(R.id.tvLogTimes).text = "IN: $inStr  •  OUT: $outStr"

            val noteView = view.findViewById<TextView>(R.id.tvLogNote)
            if (log.note.isNotBlank()) {
                noteView.visibility = View.VISIBLE
                noteView.text = log.note
            } else {
                noteView.visibility = View.GONE
            }
            listHistoryContainer.addView(view)
        }
    }

    /**
     * Saves every setting right away, with blank URL and device name replaced by defaults, and
     * only then tests the connection; the message says the settings are saved even when the test
     * fails.
     */
    private fun saveAndTestSettings() {
        prefs.cloudUrl = etSettingsCloudUrl.text.toString().trim().ifBlank { "https://bakery.example" }
        prefs.localPosUrl = etSettingsLocalUrl.text.toString().trim()
        prefs.deviceName = etSettingsDeviceName.text.toString().trim().ifBlank { "Android Staff Clock" }
        prefs.autoVerifyFourDigits = swAutoVerify4.isChecked
        prefs.kioskAutoReset = swKioskAutoReset.isChecked
        prefs.soundAndVibrate = swSoundVibrate.isChecked

        btnSaveSettings.isEnabled = false
        btnSaveSettings.text = "Testing Connection..."
        tvSettingsTestResult.visibility = View.VISIBLE
        tvSettingsTestResult.setTextColor(ContextCompat.getColor(this, R.color.bakery_amber))
        tvSettingsTestResult.text = "Checking server connection..."

        ioExecutor.execute {
            val result = api.testConnection()
            uiHandler.post {
                btnSaveSettings.isEnabled = true
                btnSaveSettings.text = "Save & Test Connection"
                
                if (result.ok) {
                    tvSettingsTestResult.setTextColor(ContextCompat.getColor(this, R.color.status_green))
                    tvSettingsTestResult.text = "✅ ${result.data}"
                    tvConnStatus.text = result.sourceLabel
                    setConnDotColor(R.color.status_green)
                    
                    if (prefs.isPaired) {
                        // A good connection is used at once to replay queued punches and refresh
                        // the branch data.
                        flushOfflineQueueAsync(silent = true)
                        refreshBranchStatusAsync(silent = true)
                    }
                } else {
                    tvSettingsTestResult.setTextColor(ContextCompat.getColor(this, R.color.status_red))
                    tvSettingsTestResult.text = "⚠️ Saved, but server unreachable: ${result.error}"
                }
            }
        }
    }

    /**
     * Tries four ISO-8601 shapes in order, with and without milliseconds, then with a zone
     * designator in place of a literal Z. It returns epoch milliseconds from the first one that
     * parses, or null for blank or unmatched input.
     */
    private fun parseIsoMillis(iso: String): Long? {
        if (iso.isBlank()) return null
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX"
        )
        for (formatStr in formats) {
            try {
                // A new formatter per attempt, set to UTC, so the literal-Z formats read times as
                // UTC and no shared formatter state is changed.
                val sdf = SimpleDateFormat(formatStr, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // A failed parse throws and falls through to the next format.
                return sdf.parse(iso)!!.time
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * Returns the input string unchanged when it cannot be parsed, so odd server values still
     * appear as they came.
     */
    private fun formatIsoDateTime(iso: String): String {
        val millis = parseIsoMillis(iso)
        return if (millis != null) {
            displayDateTimeFormat.format(Date(millis))
        } else {
            iso
        }
    }

    /**
     * Turns the time since clock-in into "Xh Ym", leaving out the hours part under an hour; for
     * example, 5,430,000 ms is 90 minutes, shown as "1h 30m", and 45 minutes is shown as "45m".
     */
    private fun formatElapsedDuration(clockInIso: String): String {
        // An unparseable clock-in time shows the text "On Duty" in place of a duration.
        val startMillis = parseIsoMillis(clockInIso) ?: return "On Duty"
        val elapsedMs = System.currentTimeMillis() - startMillis
        // A clock-in time later than the device clock shows "0m" instead of a negative duration.
        if (elapsedMs < 0) return "0m"
        val totalMinutes = elapsedMs / (1000 * 60)
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        
        val builder = StringBuilder()
        if (hours > 0) {
            builder.append(hours).append("h ")
        }
        builder.append(minutes).append("m")
        return builder.toString()
    }

    /**
     * A short 18 ms buzz on each keypad tap, skipped when sound and vibration are turned off.
     */
    private fun vibrateKey() {
        if (!prefs.soundAndVibrate) return
        vibrateMs(18)
    }

    /**
     * Success gives a 60 ms buzz and a 140 ms acknowledge tone; failure gives a 140 ms buzz and a
     * 220 ms reject tone.
     */
    private fun playFeedback(success: Boolean) {
        if (!prefs.soundAndVibrate) return
        vibrateMs(if (success) 60L else 140L)
        try {
            val tone = if (success) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK
            toneGen?.startTone(tone, if (success) 140 else 220)
        } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun vibrateMs(ms: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    v.vibrate(ms)
                }
            }
        } catch (_: Exception) {}
    }
}
