// Stand-in for the Bluetooth LE ECG sensor, a device these machines lack. It is not the app's code:
// it plays the sensor's side of the link on Robolectric's Bluetooth shadows, which play the
// phone's. It advertises the sensor service, accepts the app's GATT connection, answers discovery,
// reads and writes with the values its caller gives it, records what is written to it, and sends
// the notifications its caller builds from samples.
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SensorStandIn(
    private val ecgMode: Int,
    private val batteryMillivolts: Int,
    // Device Information strings by characteristic UUID.
    private val deviceInformation: Map<UUID, String>,
    address: String = "C0:FF:EE:00:00:01"
) {
    private val _adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    private val _handler = Handler(Looper.getMainLooper())

    val device: BluetoothDevice = _adapter.getRemoteDevice(address)

    // Every byte array written to the sensor, with the UUID of the characteristic written or whose
    // notification descriptor was written.
    val written = mutableListOf<Pair<UUID, ByteArray>>()

    private var _gatt: BluetoothGatt? = null
    private var _appCallback: BluetoothGattCallback? = null
    private val _notifying = mutableSetOf<UUID>()
    private var _answer133 = false
    private var _failNext = false

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> _accept(gatt) }
    }

    /**
     * Advertises the sensor service: to a scan started later, and at once to each running scan
     * whose filters match.
     */
    fun advertise() {
        shadowOf(_adapter).setEnabled(true)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(ZiveBluetoothManager.ZIVE_SERVICE.leastSignificantBits)
            .putLong(ZiveBluetoothManager.ZIVE_SERVICE.mostSignificantBits).array()
        // Flags, then the complete list of 128-bit service UUIDs.
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + uuid)
        val result = ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(_adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        for (scan in scanner.activeScans) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** The next connection attempt fails with status 133 instead of connecting. */
    fun answerNextConnectionWith133() {
        _answer133 = true
    }

    /** The next read or write is answered with GATT_FAILURE and changes nothing. */
    fun failNextReadOrWrite() {
        _failNext = true
    }

    /** The sensor ends the link from its side. */
    fun dropLink() {
        shadowOf(_gatt).notifyDisconnection(device.address)
    }

    /** Sends one ECG packet: one list of samples per channel, interleaved as unsigned 16-bit. */
    fun sendECG(channels: List<List<Int>>) {
        val packet = ByteBuffer.allocate(2 * channels.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        for (index in channels[0].indices) {
            channels.forEach { packet.putShort(it[index].toShort()) }
        }
        _notify(ZiveBluetoothManager.ZIVE_ECG_CHARACTERISTIC, packet.array())
    }

    /** Sends one Heart Rate Measurement, UINT16 beats per minute when they don't fit UINT8. */
    fun sendHeartRate(beatsPerMinute: Int, contactStatus: Int) {
        val wide = beatsPerMinute > 255
        val flags = (contactStatus shl 1) or (if (wide) 1 else 0)
        var packet = byteArrayOf(flags.toByte(), beatsPerMinute.toByte())
        if (wide) {
            packet += (beatsPerMinute shr 8).toByte()
        }
        _notify(ZiveBluetoothManager.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC, packet)
    }

    // A notification goes out only once the app has enabled it through the CCC descriptor.
    private fun _notify(uuid: UUID, packet: ByteArray) {
        val gatt = _gatt ?: return
        if (uuid !in _notifying) {
            return
        }
        val characteristic = gatt.services.firstNotNullOf { it.getCharacteristic(uuid) }
        characteristic.value = packet
        _appCallback?.onCharacteristicChanged(gatt, characteristic, packet)
    }

    // Called inside the app's connectGatt: the answer comes later on the main looper, as a real
    // sensor's does, and discovery is answered after the connection callback has returned.
    private fun _accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = _Link(shadow.gattCallback)
        shadow.setGattCallback(link)
        _gatt = gatt
        _appCallback = link.app
        _notifying.clear()
        if (_answer133) {
            _answer133 = false
            _handler.post { link.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        _handler.post {
            shadow.notifyConnection(device.address)
            _handler.post {
                if (shadow.isConnected) {
                    _services().forEach { shadow.addDiscoverableService(it) }
                    gatt.discoverServices()
                }
            }
        }
    }

    private fun _services(): List<BluetoothGattService> {
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val battery = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(batteryMillivolts.toShort()).array()
        val sensor = _service(ZiveBluetoothManager.ZIVE_SERVICE)
        sensor.addCharacteristic(_notifyingCharacteristic(ZiveBluetoothManager.ZIVE_ECG_CHARACTERISTIC))
        // ECG mode, timestamp and serial number share this characteristic.
        sensor.addCharacteristic(_characteristic(ZiveBluetoothManager.ZIVE_ECG_MODE_CHARACTERISTIC,
            read or BluetoothGattCharacteristic.PROPERTY_WRITE, byteArrayOf(ecgMode.toByte())))
        sensor.addCharacteristic(_characteristic(ZiveBluetoothManager.ZIVE_BATTERY_CHARACTERISCTIC, read, battery))
        val heartRate = _service(ZiveBluetoothManager.ZIVE_STANDARD_HEART_RATE_SERVICE)
        heartRate.addCharacteristic(_notifyingCharacteristic(ZiveBluetoothManager.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC))
        val information = _service(ZiveBluetoothManager.ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE)
        deviceInformation.forEach { (uuid, text) -> information.addCharacteristic(_characteristic(uuid, read, text.toByteArray())) }
        return listOf(sensor, heartRate, information)
    }

    private fun _service(uuid: UUID) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    private fun _characteristic(uuid: UUID, properties: Int, value: ByteArray?): BluetoothGattCharacteristic {
        val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ)
        characteristic.value = value
        return characteristic
    }

    private fun _notifyingCharacteristic(uuid: UUID): BluetoothGattCharacteristic {
        val characteristic = _characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)
        characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(_gatt).allowCharacteristicNotification(characteristic)
        return characteristic
    }

    private fun _status(status: Int): Int {
        if (_failNext && status == BluetoothGatt.GATT_SUCCESS) {
            _failNext = false
            return BluetoothGatt.GATT_FAILURE
        }
        return status
    }

    // Sits between the phone's gatt and the app's callback, as the sensor's answers do.
    private inner class _Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, _status(status))

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val answer = _status(status)
            if (answer == BluetoothGatt.GATT_SUCCESS) {
                written += Pair(characteristic.uuid, characteristic.value.copyOf())
            }
            app.onCharacteristicWrite(gatt, characteristic, answer)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val answer = _status(status)
            if (answer == BluetoothGatt.GATT_SUCCESS) {
                val uuid = descriptor.characteristic.uuid
                written += Pair(uuid, descriptor.value.copyOf())
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    _notifying += uuid
                }
            }
            app.onDescriptorWrite(gatt, descriptor, answer)
        }
    }

    companion object {
        val CLIENT_CHARACTERISTIC_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
