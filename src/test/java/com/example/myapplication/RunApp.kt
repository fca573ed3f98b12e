/*
 * Runs the whole app once and prints each value it obtains. startApp connects, and the intent the
 * launcher started builds the update screen. Each manager request then prints its answer, and the
 * ECG and heart-rate notifications print as their callbacks receive them. The typed serial number
 * is read back from the sensor's write log and decoded; if nothing was written, the alert is
 * printed instead.
 */
package com.example.myapplication

import android.widget.Button
import android.widget.EditText
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.ZiveBluetoothManagerTest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start command: mvn test -Dtest=RunApp -Dserial=1234. It starts the app from its
 * launcher under Robolectric with the sensor stand-in, does the host's and the user's part, and
 * prints what the app delivers. It is not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val manager = ZiveBluetoothManager.instance

    @Test
    fun run() {
        // Without -Dserial the run types 1234. Input that isn't four digits is expected to end in
        // the alert branch below.
        val serial = System.getProperty("serial") ?: "1234"
        val sensor = ZiveBluetoothManagerTest.sensor()
        val launcher = MainActivityTest.startApp(sensor)
        println("connected: ${manager.isConnected} to ${manager.getConnectedDeviceMacAddressString()}")

        // Building the screen from the launcher's started intent repeats what Android would do
        // with that intent.
        val screen = Robolectric.buildActivity(UpdateSerialNumberActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        println("screen: ${screen.javaClass.simpleName}")

        manager.requestECGModeValue { println("ECG mode: $it") }
        manager.requestDeviceInformation_ManufacturerName { println("manufacturer: $it") }
        manager.requestDeviceInformation_ModelNumber { println("model number: $it") }
        manager.requestDeviceInformation_ModelSerial { println("model serial: $it") }
        manager.requestDeviceInformation_HardwareRevision { println("hardware revision: $it") }
        manager.requestDeviceInformation_FirmwareRevision { println("firmware revision: $it") }
        manager.requestHeartRateData { println("heart rate: ${it.first} bpm, contact ${it.second}") }
        // The request above enables notifications, and the sensor only sends to enabled
        // characteristics, so the request must come first.
        sensor.sendHeartRate(72, 3)
        manager.requestECGData { value, channel, time -> println("ECG: $value on channel $channel at $time") }
        sensor.sendECG(listOf(listOf(512, 530, 545), listOf(498, 470, 460)))
        println("waiting for the next battery read (every 10 s)...")
        // The voltage comes from a periodic read, so the latch waits up to 15 s. await returns
        // false without throwing when that time runs out.
        val battery = CountDownLatch(1)
        manager.requestBatteryVoltageData {
            println("battery: $it mV")
            battery.countDown()
        }
        battery.await(15, TimeUnit.SECONDS)

        // The user types the serial number and taps Update.
        val writes = sensor.written.size
        screen.findViewById<EditText>(R.id.editText).setText(serial)
        screen.findViewById<Button>(R.id.update).performClick()
        // Only writes made after the click, and only those to the serial-number characteristic,
        // count. The timestamp and notification enables are logged too.
        val received = sensor.written.drop(writes).filter { it.first == ZiveBluetoothManager.ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC }
        for ((_, bytes) in received) {
            // Decodes the 2 little-endian bytes: D2 04 gives 0xD2 + 0x04 × 256 = 210 + 1024 =
            // 1234.
            println("sensor received serial number ${(bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)}")
        }
        // No write means the screen refused the input, and the latest alert says why.
        if (received.isEmpty()) {
            val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            println("alert: ${alert.title} / ${alert.message}")
        }
        println("screen closed: ${screen.isFinishing}")

        manager.disconnect()
        ZiveBluetoothManagerTest.idle()
    }
}
