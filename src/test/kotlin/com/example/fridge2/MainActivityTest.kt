/*
 * Robolectric tests that drive MainActivity only through its buttons, picker dialog and permission
 * callback, with a FreezerStandIn on the far end of a shadowed Bluetooth socket, then check the
 * screen's texts, colours, drawables and the saved preferences. Every helper reads the lateinit
 * controller and activity, so launch() or launchConnected() must come first in each test. Before
 * launching, a test may seed the "bt_prefs" file or pair the freezer, and MainActivity picks these
 * up at creation. Because MainActivity's timers run on the paused main looper, run() pushes the
 * looper forward along with real time, and the assertions poll through it.
 */
package com.example.fridge2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.FreezerStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The tests write "addr" and "name" into this file before launch to act as a saved freezer,
     * and read them back afterwards to check what MainActivity stored.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("bt_prefs", Context.MODE_PRIVATE)
    /**
     * JUnit builds a new test-class instance for every test, so each test gets its own freezer and
     * serving thread.
     */
    private val freezer = FreezerStandIn()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: Activity

    @Before
    fun grantBluetooth() {
        // This runs before every test, so MainActivity starts with the permission granted;
        // pickerErrorPaths denies it partway through.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun stopFreezer() = freezer.stop()

    private fun launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked at once.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun color(id: Int) = activity.findViewById<TextView>(id).currentTextColor
    /**
     * Returns the resource id the background drawable was inflated from, so tests compare drawable
     * ids rather than drawable objects.
     */
    private fun background(id: Int) = shadowOf(activity.findViewById<View>(id).background).createdFromResId
    private fun enabled(id: Int) = activity.findViewById<View>(id).isEnabled
    /**
     * Turns a colour resource into its ARGB int so it can be compared with currentTextColor.
     */
    private fun res(color: Int) = ContextCompat.getColor(activity, color)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    // MainActivity times packets and sends by the real clock while its handler runs on the paused
    // main looper, so real time and the looper's time go on together. Returns once done() holds.
    private fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        // For example, run(2000) makes at most about 40 rounds of 50 ms sleep plus 50 ms looper
        // time, and stops early at the first round where done() is true.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // A final check, so a condition that becomes true during the last round still counts.
        return done()
    }

    private fun assertDisconnected() {
        // This is the idle look: a dim connect button, placeholder texts, and set-point buttons
        // that cannot be pressed.
        assertEquals(R.drawable.btn_circle_green_dim, background(R.id.btnConnect))
        assertEquals("Температура: -- °C", text(R.id.txtTempFreezer))
        assertEquals("--", text(R.id.txtFreezerSet))
        assertFalse(enabled(R.id.btnFreezerPlus))
        assertFalse(enabled(R.id.btnFreezerMinus))
    }

    // Connects through the connect button to the freezer saved in the preferences; pending() runs
    // while the attempt is under way
    private fun launchConnected(pending: () -> Unit = {}) {
        // The order matters: the device must be bonded and saved before launch() so MainActivity
        // finds it, and pending() runs after the click but before the wait for "Підключено".
        freezer.pair()
        prefs.edit().putString("addr", freezer.address).putString("name", freezer.name).apply()
        launch()
        click(R.id.btnConnect)
        pending()
        assertTrue(run(2000) { text(R.id.txtStatusDetail) == "Підключено" })
    }

    @Test
    fun opensDisconnectedWithTheSavedName() {
        // Only a name is saved and no address, so the screen shows it but stays disconnected.
        prefs.edit().putString("name", "Kitchen").apply()
        launch()
        assertEquals("Холодильник: Kitchen", text(R.id.txtStatus))
        assertDisconnected()
    }

    @Test
    fun pickingAFreezerConnectsAndSavesIt() {
        freezer.pair()
        launch()
        click(R.id.btnSelectBluetooth)
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The picker lists the names of the bonded devices, which here is only the freezer paired
        // above.
        assertArrayEquals(arrayOf<CharSequence>("Freezer"), picker.items)
        picker.clickOnItem(0)
        assertEquals("Холодильник: Freezer", text(R.id.txtStatus))
        // The status changes on the click itself, before the connection has finished.
        assertEquals("Підключення...", text(R.id.txtStatusDetail))

        assertTrue(run(2000) { text(R.id.txtStatusDetail) == "Підключено" })
        assertEquals(res(R.color.set_conn), color(R.id.txtStatusDetail))
        assertEquals(R.drawable.btn_circle_bright, background(R.id.btnConnect))
        // Set point and temperature blink until data comes
        assertTrue(run(1500) { text(R.id.txtFreezerSet) == "  " })
        assertTrue(run(1500) { text(R.id.txtFreezerSet) == "--" })
        assertEquals(freezer.address, prefs.getString("addr", null))
        assertEquals(freezer.name, prefs.getString("name", null))
    }

    @Test
    fun pickerErrorPaths() {
        launch()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // With the adapter off, the click gives only a toast and no dialog.
        adapter.setEnabled(false)
        click(R.id.btnSelectBluetooth)
        assertEquals("Увімкніть Bluetooth на телефоні", ShadowToast.getTextOfLatestToast())

        adapter.setEnabled(true)
        adapter.setBondedDevices(emptySet())
        click(R.id.btnSelectBluetooth)
        // This lets the main looper handle pending work before the toast is read.
        run(100)
        assertEquals("Bluetooth-пристрої відсутні", ShadowToast.getTextOfLatestToast())

        // Without the permission it is asked for, and the picker opens once it is granted
        freezer.pair()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        click(R.id.btnSelectBluetooth)
        // No dialog has been shown yet in this test, so null proves the picker stayed shut.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
        // The grant comes before the callback, so if MainActivity checks the permission again it
        // finds it granted; the callback reuses the activity's own request code.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )

        // A closed socket cannot connect
        freezer.socket.close()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(run(2000) { text(R.id.txtStatusDetail) == "Помилка підключення" })
        assertEquals(res(R.color.set_editing), color(R.id.txtStatusDetail))
        assertDisconnected()
    }

    @Test
    fun connectButtonConnectsToTheSavedFreezerAndDisconnects() {
        // A second press while connect() still blocks leaves that attempt alone. Robolectric counts
        // the socket as connected from the start of connect().
        val link = shadowOf(freezer.socket)
        // connect() now blocks, and waiting for isConnected inside pending() ensures the second
        // click lands while the attempt is still held.
        link.blockConnect()
        launchConnected {
            assertTrue(run(2000) { freezer.socket.isConnected })
            click(R.id.btnConnect)
            link.unblockConnect()
        }
        // No dialog means the second press neither opened the picker nor broke the attempt, which
        // then finishes after unblock.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(R.drawable.btn_circle_bright, background(R.id.btnConnect))

        // Pressing the button while connected closes the socket and clears the detail text.
        click(R.id.btnConnect)
        assertFalse(freezer.socket.isConnected)
        assertEquals("", text(R.id.txtStatusDetail))
        assertDisconnected()
    }

    @Test
    fun recreatingTheScreenClosesItsLink() {
        launchConnected()
        // recreate() destroys the old activity, and its socket must be closed by then.
        controller.recreate()
        assertFalse(freezer.socket.isConnected)
    }

    @Test
    fun connectButtonOpensThePickerWithoutAPairedSavedFreezer() {
        freezer.pair()
        // The saved address is not among the bonded devices, so the click wipes both keys and
        // opens the picker.
        prefs.edit().putString("addr", "AA:BB:CC:DD:EE:FF").putString("name", "Old").apply()
        launch()
        click(R.id.btnConnect)
        assertTrue(prefs.all.isEmpty())
        val picker = ShadowAlertDialog.getLatestAlertDialog()

        // Nothing is saved now, so the picker opens again
        click(R.id.btnConnect)
        assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun showsEachPacketUntilTheFreezerDrops() {
        freezer.serve()
        launchConnected()
        // Packets come every 4 s, so 5 s covers the first one; set point 4 is shown with a sign
        // ("+4"), and the temperature is shown without one.
        assertTrue(run(5000) { text(R.id.txtFreezerSet) == "+4" })
        assertEquals("Температура: -18 °C", text(R.id.txtTempFreezer))
        assertTrue(enabled(R.id.btnFreezerPlus))
        assertTrue(enabled(R.id.btnFreezerMinus))

        // Closing the freezer's feed ends the app's read, and the screen falls back to the idle
        // look.
        freezer.stop()
        assertTrue(run(2000) { text(R.id.txtFreezerSet) == "--" })
        assertDisconnected()
    }

    @Test
    fun plusAndMinusSendTheNewSetPoint() {
        freezer.serve()
        launchConnected()
        assertTrue(run(5000) { text(R.id.txtFreezerSet) == "+4" })
        // 4 → 5 → 6 → 5 shows "+5" at once in the editing colour, before anything is sent.
        click(R.id.btnFreezerPlus)
        click(R.id.btnFreezerPlus)
        click(R.id.btnFreezerMinus)
        assertEquals("+5", text(R.id.txtFreezerSet))
        assertEquals(res(R.color.set_editing), color(R.id.txtFreezerSet))

        // Sent 2 to 2.5 s after the last press
        assertFalse(run(1500) { freezer.setPoint != 4 })
        assertTrue(run(1500) { freezer.setPoint == 5 })
        assertEquals(res(R.color.set_normal), color(R.id.txtFreezerSet))
    }

    @Test
    fun packetAndSetPointRules() {
        // The freezer does not serve here, so the test writes packets itself and reads the app's
        // commands from the socket's sink.
        launchConnected()
        val link = shadowOf(freezer.socket)
        fun send(packet: String) = link.inputStreamFeeder.run { write(packet.toByteArray()); flush() }

        // Negative numbers are read from the text
        send("F-18 T-20\n")
        // F carries the set point and T the temperature, both signed.
        assertTrue(run(5000) { text(R.id.txtFreezerSet) == "-18" })
        assertEquals("Температура: -20 °C", text(R.id.txtTempFreezer))

        // A packet with fewer than two numbers changes nothing
        send("T5\n")
        run(4000)
        assertEquals("-18", text(R.id.txtFreezerSet))
        assertEquals("Температура: -20 °C", text(R.id.txtTempFreezer))

        // + from -18 gives -17, kept within 1..9
        click(R.id.btnFreezerPlus)
        assertEquals("+1", text(R.id.txtFreezerSet))
        assertTrue(run(3000) { link.outputStreamSink.available() > 0 })
        // -18 + 1 gives -17, which is raised to the lower bound of 1 and sent as "+F1"; reading
        // the bytes empties the sink for the last check.
        assertEquals("+F1\n", String(link.outputStreamSink.readNBytes(link.outputStreamSink.available())))

        // The first packet after a send may carry the old set point and is skipped; the second is shown
        send("F-18 T-20\n")
        run(4000)
        // The stale -18 is skipped, and "+1" stays.
        assertEquals("+1", text(R.id.txtFreezerSet))
        send("F3 T-19\n")
        assertTrue(run(5000) { text(R.id.txtFreezerSet) == "+3" })
        // An empty sink shows that taking in a packet did not cause another send.
        assertEquals(0, link.outputStreamSink.available())
    }
}
