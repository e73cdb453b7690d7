/*
 * Connects to a paired Bluetooth serial device and shows a freezer set point and temperature read
 * from its text stream, letting the user change the set point with plus and minus buttons. A
 * connect thread opens an RFCOMM socket, and a reader thread then collects every integer it sees
 * into packetNumbers. A main-looper watchdog polls every 500 ms; once input has been quiet for
 * longer than PACKET_TIMEOUT, it passes the collected numbers to processPacket, which updates the
 * screen. A second watchdog sends an edited set point as a "+F" command once edits pause for
 * SEND_DELAY. The last connected device's address and name persist in the bt_prefs preferences.
 */
package com.example.fridge2

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.InputStream
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var btnSelectBluetooth: ImageButton

    /**
     * This is null on hardware without Bluetooth; selectBluetoothDevice checks for that before
     * using it.
     */
    private val btAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Written by the connect thread and read on the main thread by the click handlers.
     */
    private var btSocket: BluetoothSocket? = null
    private var inputStream: InputStream? = null

    private lateinit var txtTempFreezer: TextView
    private lateinit var txtFreezerSet: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtStatusDetail: TextView

    private lateinit var btnFreezerPlus: Button
    private lateinit var btnFreezerMinus: Button
    private lateinit var btnConnect: ImageButton

    /**
     * Stays true from the first button press until the send watchdog sends the value.
     */
    private var editingFreezer = false
    /**
     * Restarted on every press, so steady tapping keeps postponing the send.
     */
    private var lastEditFreezerTime = 0L
    private val SEND_DELAY = 2000L

    /**
     * Updated once per received chunk, even when the chunk holds no numbers.
     */
    private var lastReceiveTime = 0L
    private val PACKET_TIMEOUT = 3000L

    private var lastBtAddress: String? = null
    private var lastBtName: String? = null

    /**
     * After an edit this is always in 1..9, while a value taken from the device may be any
     * integer, including a negative one.
     */
    private var setFreezer = 4

    /**
     * Each entry pairs a parsed integer with the receive time of its chunk; processPacket reads
     * only the integer.
     */
    private val packetNumbers = mutableListOf<Pair<Int, Long>>()
    /**
     * All UI changes and both watchdogs run on the main looper through this handler, including
     * work posted from background threads.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var waitingFirstData = false
    private var blinkState = false
    private var blinkRunnable: Runnable? = null

    // Set while a connection attempt is under way, so a second one cannot overwrite its socket
    private var connecting = false

    /**
     * Nonzero after a send, so processPacket holds back the device's set point until two packets
     * have arrived. With a send at t, the first packet only counts to 1; the second adopts its
     * first number and resets this to 0.
     */
    private var freezerSendTime = 0L
    private var freezerPacketsAfterSend = 0

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestBtPermission.
     */
    private val REQ_BT_PERMISSION = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn under the system bars, which is why the inset listener below adds
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true

        val rootLayout = findViewById<View>(R.id.rootLayout)

        // The layout's own padding is captured once, so each inset dispatch adds the bar sizes to
        // it instead of piling onto padding already applied.
        val initialLeft = rootLayout.paddingLeft
        val initialTop = rootLayout.paddingTop
        val initialRight = rootLayout.paddingRight
        val initialBottom = rootLayout.paddingBottom

        // Keep content clear of the status and navigation bars
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                initialLeft,
                initialTop + systemBars.top,
                initialRight,
                initialBottom + systemBars.bottom
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // The "addr" and "name" keys are written only after a successful connect, and all keys are
        // cleared when the saved device is no longer bonded.
        prefs = getSharedPreferences("bt_prefs", MODE_PRIVATE)
        lastBtAddress = prefs.getString("addr", null)
        lastBtName = prefs.getString("name", null)

        txtTempFreezer = findViewById(R.id.txtTempFreezer)
        txtFreezerSet = findViewById(R.id.txtFreezerSet)
        txtStatus = findViewById(R.id.txtStatus)
        txtStatusDetail = findViewById(R.id.txtStatusDetail)

        btnFreezerPlus = findViewById(R.id.btnFreezerPlus)
        btnFreezerMinus = findViewById(R.id.btnFreezerMinus)
        btnConnect = findViewById(R.id.btnConnect)
        btnSelectBluetooth = findViewById(R.id.btnSelectBluetooth)

        btnSelectBluetooth.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#9174da"))

        // The screen starts with placeholders and disabled buttons before any connection exists.
        setDisconnectedUI()

        btnConnect.setOnClickListener { toggleConnection() }
        btnSelectBluetooth.setOnClickListener { selectBluetoothDevice() }

        btnFreezerPlus.setOnClickListener { changeFreezer(+1) }
        btnFreezerMinus.setOnClickListener { changeFreezer(-1) }

        // Both watchdogs run from creation, whether or not a device is connected, and reschedule
        // themselves until onDestroy removes all handler callbacks.
        startPacketWatchdog()
        startSendSettingsWatchdog()
    }

    // The handler and the link would otherwise outlive the activity, e.g. across a rotation
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        try { btSocket?.close() } catch (_: Exception) {}
    }

    /**
     * Must run on the main thread, which is why background threads post it. It stops the blinking,
     * drops any unsent edit and pending send tracking, and discards a partly collected packet.
     */
    private fun setDisconnectedUI() {
        stopWaitingAnimation()

        waitingFirstData = false

        txtStatus.text = "Холодильник: ${lastBtName ?: "—"}"
        txtStatusDetail.text = ""

        btnConnect.setBackgroundResource(R.drawable.btn_circle_green_dim)

        txtTempFreezer.text = "Температура: -- °C"
        txtFreezerSet.text = "--"

        setButtonsEnabled(false)

        editingFreezer = false
        freezerSendTime = 0L

        // Locked because the reader thread may still be adding numbers.
        synchronized(packetNumbers) { packetNumbers.clear() }
    }

    private fun setButtonsEnabled(enable: Boolean) {
        btnFreezerPlus.isEnabled = enable
        btnFreezerMinus.isEnabled = enable
    }

    // Blinks placeholders until the first packet arrives
    private fun startWaitingAnimation() {

        // Set before the first post, so the runnable does not return at once; processPacket also
        // checks this flag to detect the first packet.
        waitingFirstData = true
        setButtonsEnabled(false)

        blinkRunnable = object : Runnable {
            override fun run() {

                // Stops rescheduling once the flag is cleared, even if the run was already
                // dequeued when removeCallbacks ran.
                if (!waitingFirstData) return

                blinkState = !blinkState

                // Alternating "--" with two spaces every 500 ms makes the placeholders blink once
                // per second.
                val v = if (blinkState) "--" else "  "

                txtFreezerSet.text = v
                txtTempFreezer.text = "Температура: $v °C"

                handler.postDelayed(this, 500)
            }
        }

        handler.post(blinkRunnable!!)
    }

    private fun stopWaitingAnimation() {

        waitingFirstData = false

        blinkRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    // A packet is complete once no data has arrived for PACKET_TIMEOUT
    private fun startPacketWatchdog() {

        handler.postDelayed(object : Runnable {
            override fun run() {

                val now = System.currentTimeMillis()

                if (packetNumbers.isNotEmpty()) {
                    // Strictly greater: with the last chunk at 10000 ms, the check at 13000 waits,
                    // and the check at 13500 processes the packet.
                    if (now - lastReceiveTime > PACKET_TIMEOUT) {

                        // The copy is handed over before clearing, so processPacket never sees the
                        // list emptied under it. The lock keeps the reader thread from adding
                        // numbers between the copy and the clear.
                        synchronized(packetNumbers) {
                            val copy = packetNumbers.toList()
                            processPacket(copy)

                            packetNumbers.clear()
                        }
                    }
                }

                handler.postDelayed(this, 500)
            }
        }, 500)
    }

    // Sends the set point once the user has stopped editing for SEND_DELAY
    private fun startSendSettingsWatchdog() {

        handler.postDelayed(object : Runnable {
            override fun run() {

                val now = System.currentTimeMillis()

                // With presses at 5000 and 6200 ms, the first check at or after 8200 ms sends.
                if (editingFreezer && now - lastEditFreezerTime >= SEND_DELAY) {

                    sendFreezer()

                    editingFreezer = false
                    // Only the colour is reset here; the next packets may later replace the shown
                    // value.
                    txtFreezerSet.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.set_normal))
                }

                handler.postDelayed(this, 500)
            }
        }, 500)
    }

    private fun changeFreezer(delta: Int) {

        val socket = btSocket
        // Presses are ignored while no connection is up; the buttons are also disabled then.
        if (socket == null || !socket.isConnected) return

        editingFreezer = true

        // Clamped, so pressing plus at 9 leaves 9 and minus at 1 leaves 1.
        setFreezer = (setFreezer + delta).coerceIn(1, 9)

        txtFreezerSet.text = formatSigned(setFreezer)

        txtFreezerSet.setTextColor(
            ContextCompat.getColor(this, R.color.set_editing)
        )

        // Each press restarts the SEND_DELAY countdown checked by the send watchdog.
        lastEditFreezerTime = System.currentTimeMillis()
    }

    private fun sendFreezer() {

        try {

            // Reset before writing, so processPacket counts only packets that arrive after this
            // send.
            freezerPacketsAfterSend = 0
            freezerSendTime = System.currentTimeMillis()

            // Only the magnitude is sent: a set point of -3 becomes the command "+F3\n".
            val value = Math.abs(setFreezer)

            val cmd = "+F$value\n"

            // Runs on the main thread; a failed write is silently dropped, while the send tracking
            // above stays set.
            btSocket?.outputStream?.write(cmd.toByteArray())

        } catch (_: Exception) {}
    }

    private fun toggleConnection() {

        // Clicks are ignored until the running attempt posts its result.
        if (connecting) return

        val socket = btSocket

        // Closing the socket also makes the reader thread's blocked read throw, so that thread
        // posts setDisconnectedUI again on its way out.
        if (socket != null && socket.isConnected) {

            try { btSocket?.close() } catch (_: Exception) {}

            setDisconnectedUI()

        } else {

            val addr = lastBtAddress

            if (!addr.isNullOrEmpty()) {

                // The saved address must still be among the bonded devices; if it has been
                // unpaired since, the saved device is forgotten and the picker opens instead.
                val device = btAdapter?.bondedDevices?.firstOrNull {
                    it.address == lastBtAddress
                }

                if (device == null) {

                    lastBtAddress = null
                    lastBtName = null

                    prefs.edit().clear().apply()

                    selectBluetoothDevice()

                } else {
                    connectToDevice(device)
                }

            } else {
                selectBluetoothDevice()
            }
        }
    }

    private fun hasBtPermission(): Boolean {
        // From API 31 the BLUETOOTH_CONNECT runtime permission is checked; below that, fine
        // location is checked instead.
        return if (Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestBtPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                REQ_BT_PERMISSION
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQ_BT_PERMISSION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_BT_PERMISSION) {
            // Only one permission is requested, so only the first result is examined. On a grant
            // the picker reopens; a denial does nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectBluetoothDevice()
            }
        }
    }

    private fun selectBluetoothDevice() {

        val adapter = btAdapter

        if (adapter == null || !adapter.isEnabled) {
            Toast.makeText(this, "Увімкніть Bluetooth на телефоні", Toast.LENGTH_SHORT).show()
            return
        }

        if (!hasBtPermission()) {
            requestBtPermission()
            return
        }

        // Returns without any message if the bonded set is unavailable.
        val devices = adapter.bondedDevices?.toList() ?: return

        if (devices.isEmpty()) {
            handler.post {
                Toast.makeText(this, "Bluetooth-пристрої відсутні", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Names are listed in the same order as devices, so the clicked index maps straight back
        // to the device; a null name shows as "—".
        AlertDialog.Builder(this)
            .setItems(devices.map { it.name ?: "—" }.toTypedArray()) { _, which ->

                if (connecting) return@setItems

                val socket = btSocket

                // An open connection is closed before the new one replaces btSocket.
                if (socket != null && socket.isConnected) {
                    try { btSocket?.close() } catch (_: Exception) {}
                }

                val device = devices[which]

                // Only the name is updated here; the address is saved after the connection
                // succeeds.
                lastBtName = device.name

                txtStatus.text = "Холодильник: ${device.name ?: "—"}"
                txtStatusDetail.text = "Підключення..."
                txtStatusDetail.setTextColor(
                    ContextCompat.getColor(this, R.color.set_connecting)
                )

                txtTempFreezer.text = "Температура: -- °C"
                txtFreezerSet.text = "--"

                setButtonsEnabled(false)

                connectToDevice(device)

            }.show()
    }

    private fun connectToDevice(device: BluetoothDevice) {

        // Set on the main thread before the worker starts, so repeated clicks are blocked from the
        // first moment.
        connecting = true

        handler.post {
            txtStatusDetail.text = "Підключення..."
            txtStatusDetail.setTextColor(
                ContextCompat.getColor(this, R.color.set_connecting)
            )
        }

        // connect() blocks until it succeeds or fails, so it runs off the main thread.
        Thread {

            try {

                // Standard Serial Port Profile UUID
                btSocket =
                    device.createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                    )

                btSocket!!.connect()

                inputStream = btSocket!!.inputStream

                lastBtAddress = device.address
                lastBtName = device.name

                // Persisted only after connect() returns, so a failed attempt keeps the previous
                // saved device.
                prefs.edit()
                    .putString("addr", lastBtAddress)
                    .putString("name", lastBtName)
                    .apply()

                handler.post {

                    connecting = false

                    txtStatusDetail.text = "Підключено"
                    txtStatusDetail.setTextColor(
                        ContextCompat.getColor(this, R.color.set_conn)
                    )

                    btnConnect.setBackgroundResource(R.drawable.btn_circle_bright)

                    startWaitingAnimation()
                }

                // The reader starts on this worker thread right after the UI update is posted.
                startReadThread()

            } catch (_: Exception) {

                // Any failure lands here, including socket creation. setDisconnectedUI runs before
                // the error text is set, so its empty detail does not hide the message.
                try { btSocket?.close() } catch (_: Exception) {}

                handler.post {

                    connecting = false

                    setDisconnectedUI()

                    txtStatusDetail.text = "Помилка підключення"
                    txtStatusDetail.setTextColor(
                        ContextCompat.getColor(this, R.color.set_editing)
                    )
                }
            }

        }.start()
    }

    private fun startReadThread() {

        // Captured once, so a failed read closes this connection's socket even if btSocket has
        // since been replaced.
        val socket = btSocket

        Thread {

            val buffer = ByteArray(256)

            // Ends when inputStream is null or a read throws, for example when the socket is
            // closed. Either way the UI returns to the disconnected state, and on a failed read the
            // socket is closed.
            while (true) {

                try {

                    val stream = inputStream ?: break

                    // Blocks until bytes arrive. At end of stream it returns -1, the String
                    // constructor below then throws, and the catch disconnects.
                    val bytes = stream.read(buffer)

                    val text = String(buffer, 0, bytes)

                    handleIncomingText(text)

                } catch (_: Exception) {

                    try { socket?.close() } catch (_: Exception) {}
                    handler.post { setDisconnectedUI() }
                    break
                }
            }

        }.start()
    }

    // Collects every integer found in the incoming text
    private fun handleIncomingText(text: String) {

        // Runs on the reader thread; the watchdog compares this time against PACKET_TIMEOUT.
        lastReceiveTime = System.currentTimeMillis()
        val now = lastReceiveTime

        // Splits on runs of characters other than digits and minus signs: "S:-5 T:-18\r\n" yields
        // "", "-5", "-18", "", and the empty parts are skipped.
        val parts = text.split(Regex("[^\\d-]+"))

        for (p in parts) {

            if (p.isNotEmpty()) {
                // Fragments such as a lone "-", "5-3" or an out-of-range number fail toInt and are
                // dropped.
                try {
                    synchronized(packetNumbers) { packetNumbers.add(Pair(p.toInt(), now)) }
                } catch (_: Exception) {}
            }
        }
    }

    // First number is the set point, second the current temperature
    private fun processPacket(numbers: List<Pair<Int, Long>>) {

        // Called on the main thread by the packet watchdog. Packets with fewer than two numbers
        // are dropped, and numbers after the second are ignored.
        if (numbers.size < 2) return

        // The first usable packet ends the blinking and enables the buttons.
        if (waitingFirstData) {

            handler.post {
                stopWaitingAnimation()
                setButtonsEnabled(true)
            }
        }

        // While the user is editing, the device's set point is not applied, so the unsent value
        // stays on screen.
        if (!editingFreezer) {

            if (freezerSendTime > 0) {

                freezerPacketsAfterSend++

                if (freezerPacketsAfterSend >= 2) {

                    freezerSendTime = 0

                    setFreezer = numbers[0].first

                    handler.post {

                        txtFreezerSet.text = formatSigned(setFreezer)

                        txtFreezerSet.setTextColor(
                            ContextCompat.getColor(this, R.color.set_normal)
                        )
                    }
                }

            } else {

                setFreezer = numbers[0].first

                handler.post {
                    txtFreezerSet.text = formatSigned(setFreezer)
                }
            }
        }

        // The temperature is always shown: the packet -5, -18 displays "-5" as the set point and
        // "Температура: -18 °C".
        handler.post {

            txtTempFreezer.text =
                "Температура: ${formatSigned(numbers[1].first)} °C"
        }
    }

    private fun formatSigned(v: Int): String {
        // Only positive values get a sign added: 3 becomes "+3", while 0 and -2 print as is.
        return if (v > 0) "+$v" else v.toString()
    }
}
