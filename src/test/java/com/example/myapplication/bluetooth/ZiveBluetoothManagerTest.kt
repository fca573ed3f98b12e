/*
 * Tests the singleton ZiveBluetoothManager against the scripted sensor on Robolectric's Bluetooth
 * shadows. It covers connecting and the 133 retry, refusal without a context, both ways a link
 * ends, and the ECG, heart-rate and battery streams. It also covers Device Information reads and
 * their cache, and the resend of a failed read or write. Each test builds a new sensor but shares
 * the manager, so the @After disconnect is what keeps tests apart. idle() runs the main looper,
 * where the sensor posts its answers. sensor() fixes the expected values: ECG mode 2, 3600 mV and
 * five strings.
 */
package com.example.myapplication.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import android.os.Looper
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion as Zive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SensorStandIn

@RunWith(RobolectricTestRunner::class)
class ZiveBluetoothManagerTest {
    private val manager = ZiveBluetoothManager.instance
    private val sensor = sensor()

    // The singleton outlives a test: leave it disconnected.
    @After
    fun disconnect() {
        manager.disconnect()
        idle()
    }

    private fun connect() {
        // The singleton keeps this context, and disconnectAndCancel later connects without passing
        // one.
        manager.connect(sensor.device, RuntimeEnvironment.getApplication())
        idle()
    }

    @Test
    fun connectingCallsTheListenerOnceAndWritesThePhonesTime() {
        var connections = 0
        manager.setOnConnectedListener { connections++ }
        connect()

        assertEquals(1, connections)
        assertTrue(manager.isConnected)
        assertEquals(sensor.device, manager.getConnectedBluetoothDevice())
        assertEquals("C0:FF:EE:00:00:01", manager.getConnectedDeviceMacAddressString())
        // single() requires that connecting wrote exactly one thing: the 4-byte time.
        val (uuid, time) = sensor.written.single()
        assertEquals(Zive.ZIVE_TIMESTAMP_CHARACTERISTIC, uuid)
        assertEquals(4, time.size)
        // Rebuilds the little-endian value from the last byte down, each byte read as unsigned,
        // and allows 2 s of drift from the test's clock.
        val seconds = time.foldRight(0L) { byte, value -> (value shl 8) or (byte.toLong() and 0xFF) }
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 2)
    }

    @Test
    fun status133ClosesTheFailedGattAndConnectsAgain() {
        var connections = 0
        manager.setOnConnectedListener { connections++ }
        sensor.answerNextConnectionWith133()
        connect()

        // A 133 answer must leave two GATT objects: the failed one closed and the retry open. The
        // listener is still called only once.
        assertEquals(2, shadowOf(sensor.device).bluetoothGatts.size)
        val (failed, retry) = shadowOf(sensor.device).bluetoothGatts
        assertTrue(shadowOf(failed).isClosed)
        assertFalse(shadowOf(retry).isClosed)
        assertEquals(1, connections)
        assertTrue(manager.isConnected)
    }

    @Test
    fun connectWithNoContextEverGivenIsRefused() {
        // A fresh instance that was never given a context must open no GATT at all.
        ZiveBluetoothManager().connect(sensor.device)
        assertTrue(shadowOf(sensor.device).bluetoothGatts.isEmpty())
    }

    @Test
    fun disconnectAndCancelEndTheLinkWithoutACrash() {
        connect()
        var dropped = false
        manager.onDisconnected { dropped = true }
        manager.disconnect()
        idle()
        assertFalse(manager.isConnected)
        // A disconnect the app asks for is not reported to onDisconnected; only a link the sensor
        // drops is.
        assertFalse(dropped)

        manager.connect(sensor.device)
        // Cancelling before idle stops the pending attempt, and its GATT must end up closed.
        manager.cancelConnectionRequest()
        idle()
        assertFalse(manager.isConnected)
        assertTrue(shadowOf(sensor.device).bluetoothGatts.last().let { shadowOf(it).isClosed })
    }

    @Test
    fun aLinkTheSensorDropsReachesTheDisconnectedListener() {
        connect()
        var dropped: BluetoothDevice? = null
        manager.onDisconnected { dropped = it }
        // No idle follows, so the test expects the callback to run inside dropLink.
        sensor.dropLink()
        assertEquals(sensor.device, dropped)
        assertFalse(manager.isConnected)
    }

    @Test
    fun ecgStreamDeliversEachSampleBackDatedFromArrival() {
        var modeFromRead: UInt? = null
        // Registered before connecting, so this answer comes from the read at discovery; the
        // second request is expected to be answered from the cache.
        manager.requestECGModeValue { modeFromRead = it }
        val samples = mutableListOf<Triple<UInt, Int, Long>>()
        manager.requestECGData { value, channel, time -> samples += Triple(value, channel, time) }
        connect()

        assertEquals(2u, modeFromRead)
        var modeFromCache: UInt? = null
        manager.requestECGModeValue { modeFromCache = it }
        assertEquals(2u, modeFromCache)
        // The last write is the ECG notification enable, because requestECGData ran before
        // connecting.
        val (uuid, enable) = sensor.written.last()
        assertEquals(Zive.ZIVE_ECG_CHARACTERISTIC, uuid)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, enable)

        val before = System.currentTimeMillis()
        sensor.sendECG(listOf(listOf(10, 11, 12), listOf(20, 21, 65535)))
        val after = System.currentTimeMillis()
        assertEquals(listOf(10u, 11u, 12u, 20u, 21u, 65535u), samples.map { it.first })
        assertEquals(listOf(0, 0, 0, 1, 1, 1), samples.map { it.second })
        val arrival = samples[2].third
        assertTrue(arrival in before..after)
        // Samples are back-dated 5 ms apart from arrival. With 3 per channel that gives arrival −
        // 10, − 5 and − 0, and both channels share these times.
        assertEquals(listOf(arrival - 10, arrival - 5, arrival), samples.take(3).map { it.third })
        assertEquals(samples.take(3).map { it.third }, samples.drop(3).map { it.third })
    }

    @Test
    fun heartRateStreamDeliversBeatsAndContact() {
        connect()
        val beats = mutableListOf<Pair<Int, ZiveBluetoothManager.SensorContactStatus>>()
        manager.requestHeartRateData { beats += it }
        sensor.sendHeartRate(72, 3)
        sensor.sendHeartRate(80, 2)
        sensor.sendHeartRate(60, 0)

        // Requesting after connecting writes the heart-rate enable at once.
        assertEquals(Zive.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC, sensor.written.last().first)
        // Contact codes 3, 2 and 0 map to the three statuses in that order.
        assertEquals(
            listOf(
                Pair(72, ZiveBluetoothManager.SensorContactStatus.contactDetected),
                Pair(80, ZiveBluetoothManager.SensorContactStatus.noContact),
                Pair(60, ZiveBluetoothManager.SensorContactStatus.notSupported)
            ), beats
        )
    }

    @Test
    fun batteryVoltageIsReadAtDiscovery() {
        val voltages = mutableListOf<Int>()
        manager.requestBatteryVoltageData { voltages += it }
        connect()
        // Only the discovery read is expected, because idle() runs only tasks already due.
        assertEquals(listOf(3600), voltages)
    }

    @Test
    fun deviceInformationIsAnsweredFromTheReadOrTheCache() {
        val answers = mutableListOf<String>()
        manager.requestDeviceInformation_ManufacturerName { answers += it }
        connect()
        manager.requestDeviceInformation_ModelNumber { answers += it }
        manager.requestDeviceInformation_ModelSerial { answers += it }
        manager.requestDeviceInformation_HardwareRevision { answers += it }
        manager.requestDeviceInformation_FirmwareRevision { answers += it }

        // The first answer comes from the discovery read and the other four come afterwards, in
        // the order they were requested.
        assertEquals(listOf("Maker", "Model 7", "S-42", "HW 2", "FW 3.1"), answers)
        assertTrue(manager.isDeviceInformation_FirmwareRevisionCharacteristicAvailable())
        assertTrue(manager.isSerialNumberSetCharacteristicAvailable())
    }

    @Test
    fun aFailedReadOrWriteIsSentAgainAndTheNextFollows() {
        var mode: UInt? = null
        manager.requestECGModeValue { mode = it }
        val voltages = mutableListOf<Int>()
        manager.requestBatteryVoltageData { voltages += it }
        // The first action at discovery is the ECG mode read.
        sensor.failNextReadOrWrite()
        // The failed ECG mode read must be sent again, and the battery read queued after it must
        // still happen.
        connect()
        assertEquals(2u, mode)
        assertEquals(listOf(3600), voltages)

        sensor.failNextReadOrWrite()
        manager.updateSerialNumber("1234")
        manager.updateSerialNumber("4321")
        // drop(1) skips the connect timestamp. The failed first write appears once, resent, then
        // the second: 4321 is 0x10E1, so E1 10.
        assertEquals(
            listOf("D2 04", "E1 10"),
            sensor.written.drop(1).map { (_, bytes) -> bytes.joinToString(" ") { "%02X".format(it) } }
        )
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun sensor() = SensorStandIn(
            2, 3600, mapOf(
                Zive.ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC to "Maker",
                Zive.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC to "Model 7",
                Zive.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC to "S-42",
                Zive.ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC to "HW 2",
                Zive.ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC to "FW 3.1"
            )
        )
    }
}
