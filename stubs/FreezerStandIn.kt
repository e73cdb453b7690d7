/*
 * Tests call pair() before launching the app, serve() to start packets, and stop() to end the
 * link; setPoint and temperature are volatile because the serving thread and the test thread read
 * and change them.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.util.UUID

// Stand-in for the freezer's controller: the far end of the app's Bluetooth serial (SPP) link under
// Robolectric. It pairs itself with the phone, takes each "+F<n>" line that the app writes as its set
// point, and while it serves writes "F<set point> T<temperature>\n" every intervalMs, further apart
// than the app's 3 s packet gap, from the moment the app connects.
class FreezerStandIn {
    val name = "Freezer"
    val address = "00:11:22:33:44:55"
    private val intervalMs = 4000L

    @Volatile var setPoint = 4
    @Volatile var temperature = -18

    private val device: BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    // Robolectric hands both ends of the link the same socket
    val socket: BluetoothSocket
        get() = device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        )

    @Volatile private var serving = false
    private var thread: Thread? = null

    // Bluetooth on, with this freezer as the phone's one paired device
    fun pair() {
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(device))
    }

    // A single thread does all the serving: the app's reads fail once the thread that last wrote to
    // them has ended, so it stays alive until stop().
    fun serve() {
        serving = true
        thread = Thread {
            val link = socket
            while (serving && !link.isConnected) Thread.sleep(50)
            val commands = shadowOf(link).outputStreamSink.bufferedReader()
            val packets = shadowOf(link).inputStreamFeeder
            var nextPacket = 0L
            try {
                while (serving) {
                    while (commands.ready()) {
                        val line = commands.readLine()
                        if (line.startsWith("+F")) setPoint = line.substring(2).toInt()
                    }
                    if (System.currentTimeMillis() >= nextPacket) {
                        packets.write("F$setPoint T$temperature\n".toByteArray())
                        packets.flush()
                        nextPacket = System.currentTimeMillis() + intervalMs
                    }
                    Thread.sleep(50)
                }
            } catch (_: IOException) {
                // The app has gone from the link
            }
        }.also { it.start() }
    }

    // Ends the link from the freezer's side: the app's next read finds the stream closed
    fun stop() {
        serving = false
        thread?.join()
        shadowOf(socket).inputStreamFeeder.close()
    }
}
