/*
 * Keeps one Bluetooth LE link to a ZIVE device and turns its GATT traffic into listener calls.
 * connect starts the link. bleGattConnectionCallback stores the gatt, runs service discovery,
 * looks up the ZIVE, heart-rate and device-information characteristics, and queues the first reads
 * and writes. Every read and write goes through actionQueue, which sends one request at a time and
 * moves on only when a completion callback clears actionQueueWaitingForResponse. Notifications
 * skip the queue and are decoded straight to the ECG and heart-rate listeners. On disconnect,
 * _reset clears the per-connection state so the next connect starts fresh.
 */
package com.example.myapplication.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * The GATT callbacks run on threads of the Bluetooth stack and the battery task runs on its own
 * Timer thread, so every listener below may be called off the caller's thread.
 */
class ZiveBluetoothManager {
    /**
     * Each value maps to one BluetoothGatt call in _processActionQueue and to the callback that
     * removes the finished action from the head of the queue: onCharacteristicRead,
     * onDescriptorWrite or onCharacteristicWrite.
     */
    enum class ActionType {
        readCharacteristic,
        writeDescriptor,
        writeCharacteristic,
    }

    /**
     * Built in onCharacteristicChanged from the second value of the decoded heart-rate packet: 2
     * gives noContact, 3 gives contactDetected, and any other value leaves notSupported.
     */
    enum class SensorContactStatus {
        notSupported, noContact, contactDetected
    }

    /**
     * Type of the public firmwareUpdateStatus field at the end of the class.
     */
    enum class FirmwareUpdateStatus {
        unknown, inProgress
    }

    /**
     * Becomes true on the first STATE_CONNECTED and false again in _reset. It is set before
     * services are discovered, so true does not mean that any characteristic is ready yet.
     */
    var isConnected = false
        private set

    /**
     * Set by the first connect call that passes a context, then reused by later connect calls that
     * pass none and by the status-133 retry in the connection callback.
     */
    private var savedApplicationContext: Context? = null

    /**
     * Held from connect until cancelConnectionRequest or _reset. The connection callback reads
     * null as "abandon this connection" on STATE_CONNECTED and as "do not tell the disconnect
     * listener" on STATE_DISCONNECTED.
     */
    private var connectionBluetoothDevice: BluetoothDevice? = null
    /**
     * Set on STATE_CONNECTED and cleared on STATE_DISCONNECTED. _processActionQueue and both
     * notification-enable helpers do nothing while it is null, so queued actions wait for a live
     * gatt.
     */
    private var connectedBLEGatt: BluetoothGatt? = null
    /**
     * Unsigned first byte read from the ECG mode characteristic. The ECG packet decoder needs it,
     * so ECG notifications that arrive before this read succeeds are dropped.
     */
    private var connectedDeviceECGMode: UInt? = null
    /**
     * These device-information strings are cached by onCharacteristicRead and cleared by _reset.
     * The requestDeviceInformation_* methods answer from them at once when they are already set.
     */
    private var connectedBLEManufacturerName: String? = null
    private var connectedBLEModelNumber: String? = null
    private var connectedBLEModelSerial: String? = null
    private var connectedBLEHardwareRevision: String? = null
    private var connectedBLEFirmwareRevision: String? = null
    /**
     * Service and characteristic handles found in onServicesDiscovered. A null handle means
     * discovery has not run on this connection or the device does not expose that item, and the
     * code that uses it checks for null or, in updateSerialNumber and _sendTimestamp, asserts
     * non-null with !!.
     */
    private var connectedBLEGattService: BluetoothGattService? = null
    private var connectedBLEGattECGModeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattECGCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattSerialNumberSetCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattBatteryCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattTimestampCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardHeartRateService: BluetoothGattService? = null
    private var connectedBLEGattStandardHeartRateCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationService: BluetoothGattService? = null
    private var connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic: BluetoothGattCharacteristic? =
        null
    private var connectedBLEGattStandardDeviceInformationModelNumberCharacteristic: BluetoothGattCharacteristic? =
        null
    private var connectedBLEGattStandardDeviceInformationModelSerialCharacteristic: BluetoothGattCharacteristic? =
        null
    private var connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic: BluetoothGattCharacteristic? =
        null
    private var connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic: BluetoothGattCharacteristic? =
        null

    /**
     * The connected, disconnected, ECG-mode and device-information listeners are cleared after the
     * connection callback fires them, so each fires once. The ECG, heart-rate and battery
     * listeners stay until replaced. _reset clears none of them.
     */
    private var onConnectedListener: (() -> Unit)? = null
    private var onDisconnectedListener: ((BluetoothDevice) -> Unit)? = null
    /**
     * The arguments are the decoded sample, its channel index and an estimated sample time in
     * epoch milliseconds.
     */
    private var onECGDataReceivedListener: ((UInt, Int, Long) -> Unit)? = null
    private var onHeartRateDataReceivedListener: ((Pair<Int, SensorContactStatus>) -> Unit)? = null
    private var onECGModeValueReceivedListener: ((UInt) -> Unit)? = null
    private var onBatteryVoltageDataReceivedListener: ((Int) -> Unit)? = null
    private var onStandardDeviceInformationManufacturerNameReceivedListener: ((String) -> Unit)? =
        null
    private var onStandardDeviceInformationModelNumberReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationModelSerialReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationHardwareRevisionReceivedListener: ((String) -> Unit)? =
        null
    private var onStandardDeviceInformationFirmwareRevisionReceivedListener: ((String) -> Unit)? =
        null

    /**
     * A true flag records a data request made before its characteristic was found.
     * onServicesDiscovered consumes it and enables the notification, and _reset clears it.
     */
    private var queuedECGDataRequest = false
    private var queuedHeartRateDataRequest = false

    /**
     * Head of the queue is the action currently in flight. It is removed only on a successful
     * callback, so a failed read or write leaves it at index 0 and it is sent again by the next
     * _processActionQueue call. The list is synchronized, as the battery timer adds to it on its own
     * thread.
     */
    private var actionQueue = Collections.synchronizedList(arrayListOf<BluetoothCharacteristicAction>())
    /**
     * Marked volatile because the GATT callbacks clear it outside the lock that
     * _processActionQueue holds, and the Timer thread must see that write. While it is true
     * nothing new is sent. Android's GATT client runs one outstanding operation at a time, which
     * is why the queue sends requests one by one.
     */
    @Volatile
    private var actionQueueWaitingForResponse = false

    // Timers
    private var batteryVoltageReadTimer: Timer? = null

    /**
     * This one object is passed to every connectGatt call, including the status-133 retry, so all
     * connection attempts report to the same handlers and share the manager's fields.
     */
    val bleGattConnectionCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            Log.d("Zive", "connection state changed to $status.")

            // A second STATE_CONNECTED while isConnected is already true is ignored, so discovery
            // and the connected listener run only once per connection.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (isConnected) {
                    return
                }

                // Connection request was cancelled in the meantime
                if (connectionBluetoothDevice == null) {
                    // isConnected stays false here. The later STATE_DISCONNECTED callback closes
                    // this gatt, and because the device is null it skips the disconnect listener.
                    gatt.disconnect()
                    return
                }

                isConnected = true

                // Discovery results arrive later in onServicesDiscovered. Every characteristic
                // handle and every queued action starts there.
                gatt.discoverServices()

                connectedBLEGatt = gatt;

                // The listener is cleared after it fires, so a caller must register it again
                // before each connect to hear about the next connection.
                onConnectedListener?.invoke()
                onConnectedListener = null
            } else if (133 == status) {
                // Try to reconnect on connection lost due to status 133
                Log.d("Zive", "connection state changed to 133. Trying to reconnect...")
                // Status 133 retries with the same callback object, so a successful retry lands
                // back in the STATE_CONNECTED branch. This check comes before the DISCONNECTED
                // branch, so a 133 disconnect does not reset state; the failed gatt is closed before
                // the retry opens a new one. If the device was cleared by cancelConnectionRequest,
                // the safe call makes the retry a no-op.
                gatt.close()
                connectionBluetoothDevice?.connectGatt(savedApplicationContext, false, this)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("Zive", "connection state changed to STATE_DISCONNECTED.")

                gatt.close()
                // Actions queued from now on wait for the next connection's gatt instead of going
                // to the closed one.
                connectedBLEGatt = null

                // The device is captured before _reset clears it, so the listener can still be
                // told which device dropped. It is not called when the device was already null, as
                // after cancelConnectionRequest or disconnect(), which both null it before this
                // callback runs.
                val savedConnectionBluetoothDevice = connectionBluetoothDevice
                _reset()
                savedConnectionBluetoothDevice?.let { onDisconnectedListener?.invoke(it) }
                onDisconnectedListener = null
            } else {
                Log.e(
                    "Zive",
                    "unknown connection state change occured (status " + status.toString() + ", newState " + newState.toString() + ")!"
                )
            }
        }

        // Runs once discovery finishes. Each lookup is independent, so a missing service or
        // characteristic is logged and the rest still load. The queue order is set here: ECG mode
        // read, timestamp write, ECG notification descriptor (only if requested earlier), battery
        // read, heart-rate descriptor (only if requested), then the device-information reads.
        // Because the queue is first in, first out, the mode read is sent before the ECG
        // notification is enabled, and the ECG decoder needs that mode.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt != null) {
                    // Acquire ZIVE service
                    connectedBLEGattService = gatt.getService(ZIVE_SERVICE)
                    if (connectedBLEGattService != null) {
                        // Acquire ECG Mode characteristic
                        connectedBLEGattECGModeCharacteristic =
                            connectedBLEGattService?.getCharacteristic(ZIVE_ECG_MODE_CHARACTERISTIC)
                        if (connectedBLEGattECGModeCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE ECG MODE characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic, connectedBLEGattECGModeCharacteristic!!
                            )
                        }

                        // Acquire Timestamp characteristic to send phone timestamp to ZIVE
                        connectedBLEGattTimestampCharacteristic =
                            connectedBLEGattService?.getCharacteristic(ZIVE_TIMESTAMP_CHARACTERISTIC)
                        if (connectedBLEGattTimestampCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE timestamp characteristic)!"
                            )
                        } else {
                            // Only called when the lookup succeeded, because _sendTimestamp
                            // asserts the timestamp characteristic with !!.
                            _sendTimestamp()
                        }

                        // Acquire ECG characteristic
                        connectedBLEGattECGCharacteristic =
                            connectedBLEGattService?.getCharacteristic(ZIVE_ECG_CHARACTERISTIC)
                        if (connectedBLEGattECGCharacteristic == null) {
                            Log.e(
                                "Zive", "error discovering services (cannot acquire ZIVE ECG characteristic)!"
                            )
                        } else {
                            // The flag is cleared before enabling, so the request is not repeated
                            // on this connection. If requestECGData came before discovery, this is
                            // where its notification is turned on.
                            if (queuedECGDataRequest) {
                                queuedECGDataRequest = false
                                _enableECGNotification()
                            }
                        }

                        // Acquire Battery characteristic
                        connectedBLEGattBatteryCharacteristic =
                            connectedBLEGattService?.getCharacteristic(ZIVE_BATTERY_CHARACTERISCTIC)
                        if (connectedBLEGattBatteryCharacteristic == null) {
                            Log.e(
                                "Zive", "error discovering services (cannot acquire ZIVE Battery characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic, connectedBLEGattBatteryCharacteristic!!
                            )
                        }

                        // Acquire Serial Number Set characteristic
                        connectedBLEGattSerialNumberSetCharacteristic =
                            connectedBLEGattService?.getCharacteristic(ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC)
                        // No action is queued for this characteristic. It is only stored so that
                        // isSerialNumberSetCharacteristicAvailable and updateSerialNumber can use
                        // it.
                        if (connectedBLEGattSerialNumberSetCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE serial number set characteristic)!"
                            )
                        }
                    } else {
                        Log.e("Zive", "error discovering services (cannot acquire ZIVE service)!")
                    }

                    // Acquire Standard Heart Rate service
                    connectedBLEGattStandardHeartRateService =
                        gatt.getService(ZIVE_STANDARD_HEART_RATE_SERVICE)
                    // A missing heart-rate service is logged at debug level only, unlike the ZIVE
                    // items, which log errors.
                    if (connectedBLEGattStandardHeartRateService != null) {
                        // Acquire Heart Rate characteristic
                        connectedBLEGattStandardHeartRateCharacteristic =
                            connectedBLEGattStandardHeartRateService?.getCharacteristic(
                                ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC
                            )
                        if (connectedBLEGattStandardHeartRateCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire standard heart rate characteristic 0x2A37)!"
                            )
                        } else {
                            if (queuedHeartRateDataRequest) {
                                queuedHeartRateDataRequest = false
                                _enableHeartRateNotification()
                            }
                        }
                    } else {
                        Log.d(
                            "Zive",
                            "error discovering services (cannot acquire standard heart rate service 0x180D)!"
                        )
                    }

                    // Acquire Standard Device Information service
                    connectedBLEGattStandardDeviceInformationService =
                        gatt.getService(ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE)
                    // There is no else branch, so a device without the device-information service
                    // is skipped without a log, and the device-information listeners are never
                    // fired on this connection.
                    if (connectedBLEGattStandardDeviceInformationService != null) {
                        // Acquire Manufacturer Name characteristic
                        connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic =
                            connectedBLEGattStandardDeviceInformationService?.getCharacteristic(
                                ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC
                            )
                        if (connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE Device Information, Manufacturer Name characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic,
                                connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic!!
                            )
                        }

                        // Acquire Model Number characteristic
                        connectedBLEGattStandardDeviceInformationModelNumberCharacteristic =
                            connectedBLEGattStandardDeviceInformationService?.getCharacteristic(
                                ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC
                            )
                        if (connectedBLEGattStandardDeviceInformationModelNumberCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE Device Information, Model Number characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic,
                                connectedBLEGattStandardDeviceInformationModelNumberCharacteristic!!
                            )
                        }

                        // Acquire Model Serial characteristic
                        connectedBLEGattStandardDeviceInformationModelSerialCharacteristic =
                            connectedBLEGattStandardDeviceInformationService?.getCharacteristic(
                                ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC
                            )
                        if (connectedBLEGattStandardDeviceInformationModelSerialCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE Device Information, Model Serial characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic,
                                connectedBLEGattStandardDeviceInformationModelSerialCharacteristic!!
                            )
                        }

                        // Acquire Hardware Revision characteristic
                        connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic =
                            connectedBLEGattStandardDeviceInformationService?.getCharacteristic(
                                ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC
                            )
                        if (connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE Device Information, Hardware Revision characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic,
                                connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic!!
                            )
                        }

                        // Acquire Firmware Revision characteristic
                        connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic =
                            connectedBLEGattStandardDeviceInformationService?.getCharacteristic(
                                ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC
                            )
                        if (connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic == null) {
                            Log.e(
                                "Zive",
                                "error discovering services (cannot acquire ZIVE Device Information, Firmware Revision characteristic)!"
                            )
                        } else {
                            // Send read request
                            _addActionToQueue(
                                ActionType.readCharacteristic,
                                connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic!!
                            )
                        }
                    }
                } else {
                    Log.e("Zive", "error discovering services (gatt object is null)!")
                }
            } else {
                Log.e("Zive", "error discovering services!")
            }
        }

        // Completes a queued readCharacteristic. The characteristic is matched against the stored
        // handles to decide which value to decode and cache. On success the head action is
        // removed, and in every case the in-flight flag is cleared and the next action is sent.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic != null) {
                    if (characteristic == connectedBLEGattECGModeCharacteristic) {
                        // FORMAT_UINT8 at offset 0 reads only the first byte as an unsigned value.
                        // For example, a value whose first byte is 0x02 gives mode 2 and ignores
                        // any later bytes.
                        val modeValue =
                            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                                .toUInt()
                        Log.d("Zive", "modeValue " + modeValue.toString())

                        connectedDeviceECGMode = modeValue

                        // The mode is cached before the listener fires, so a requestECGModeValue
                        // call made after this returns the cached mode at once instead of waiting.
                        if (onECGModeValueReceivedListener != null) {
                            onECGModeValueReceivedListener?.invoke(modeValue)
                            onECGModeValueReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattBatteryCharacteristic) {
                        // The value is decoded only when a battery listener exists, and that
                        // listener is not cleared, so every 10-second timer read reaches it.
                        // FORMAT_UINT16 reads two bytes little-endian: bytes 0x10, 0x0E give
                        // 0x0E10 = 3600.
                        if (onBatteryVoltageDataReceivedListener != null) {
                            val voltageValue =
                                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                                    .toUInt()
                            Log.d("Zive", "battery value " + voltageValue.toString())
                            onBatteryVoltageDataReceivedListener?.invoke(voltageValue.toInt())
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic) {
                        // Save data
                        connectedBLEManufacturerName =
                            characteristic.getStringValue(0)
                        // The string is cached even with no listener registered, so a later
                        // requestDeviceInformation_ManufacturerName call can answer from the
                        // cache. The listener is cleared after one call, like the other
                        // device-information listeners below.
                        if (onStandardDeviceInformationManufacturerNameReceivedListener != null) {
                            onStandardDeviceInformationManufacturerNameReceivedListener?.invoke(
                                connectedBLEManufacturerName!!
                            )
                            onStandardDeviceInformationManufacturerNameReceivedListener =
                                null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationModelNumberCharacteristic) {
                        // Save data
                        connectedBLEModelNumber =
                            characteristic.getStringValue(0)
                        if (onStandardDeviceInformationModelNumberReceivedListener != null) {
                            onStandardDeviceInformationModelNumberReceivedListener?.invoke(
                                connectedBLEModelNumber!!
                            )
                            onStandardDeviceInformationModelNumberReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationModelSerialCharacteristic) {
                        // Save data
                        connectedBLEModelSerial =
                            characteristic.getStringValue(0)
                        if (onStandardDeviceInformationModelSerialReceivedListener != null) {
                            onStandardDeviceInformationModelSerialReceivedListener?.invoke(
                                connectedBLEModelSerial!!
                            )
                            onStandardDeviceInformationModelSerialReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic) {
                        // Save data
                        connectedBLEHardwareRevision =
                            characteristic.getStringValue(0)
                        if (onStandardDeviceInformationHardwareRevisionReceivedListener != null) {
                            onStandardDeviceInformationHardwareRevisionReceivedListener?.invoke(
                                connectedBLEHardwareRevision!!
                            )
                            onStandardDeviceInformationHardwareRevisionReceivedListener =
                                null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic) {
                        // Save data
                        connectedBLEFirmwareRevision =
                            characteristic.getStringValue(0)
                        if (onStandardDeviceInformationFirmwareRevisionReceivedListener != null) {
                            onStandardDeviceInformationFirmwareRevisionReceivedListener?.invoke(
                                connectedBLEFirmwareRevision!!
                            )
                            onStandardDeviceInformationFirmwareRevisionReceivedListener =
                                null
                        }
                    }
                } else {
                    Log.e("Zive", "onCharacteristicRead error, characteristic is null!")
                }

                // The callback is taken to belong to the head action, because only one request is
                // ever in flight. This removal also runs when the characteristic is null, provided
                // the status is success.
                actionQueue.removeAt(0)
            } else {
                // On failure the head action stays in place, so the _processActionQueue call below
                // sends the same read again.
                if (characteristic != null) {
                    Log.d("Zive", "onCharacteristicRead failed! (characteristic " + characteristic.uuid.toString() + ")")
                } else {
                    Log.d("Zive", "onCharacteristicRead failed! (characteristic unknown)")
                }
            }

            // Send the next queue action
            actionQueueWaitingForResponse = false
            _processActionQueue()
        }

        // Handles notifications, which the device sends without a queued request, so this handler
        // neither touches actionQueue nor the in-flight flag. It matches by UUID rather than by
        // stored handle.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)

            // The arrival time is taken before decoding and counts as the time of the last sample
            // in the packet. Earlier samples are dated backwards from it.
            val timestamp = Date().time

            if (characteristic != null) {
                // ECG characteristic
                if (characteristic.uuid == ZIVE_ECG_CHARACTERISTIC) {
                    // If ECG data listener is containing an action then send data
                    if ((onECGDataReceivedListener != null) && (connectedDeviceECGMode != null)) {
                        // Decode packet
                        val decoder = ZiveBluetoothECGPacketDecoder(
                            characteristic.value, connectedDeviceECGMode!!
                        )
                        val decodedData = decoder.decode()

                        // Channel and sample indices both start at 0, and an empty channel list or
                        // an empty channel gives no iterations. Sample times step back by
                        // ecgDataRate: with 4 samples at arrival time t, indices 0 to 3 get t-15,
                        // t-10, t-5 and t.
                        for (channel in 0..decodedData.size - 1) {
                            for (index in 0..decodedData[channel].size - 1) {
                                onECGDataReceivedListener?.invoke(
                                    decodedData[channel][index],
                                    channel,
                                    timestamp - (decodedData[channel].size - index - 1) * ecgDataRate
                                )
                            }
                        }
                    }
                    // Standard Heart Rate characteristic
                } else if (characteristic.uuid == ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC) {
                    // If Heart Rate data listener is containing an action then send data
                    if (onHeartRateDataReceivedListener != null) {
                        // Decode packet
                        val decoder = HeartRatePacketDecoder(characteristic.value)
                        // The first value of the decoded pair is passed on unchanged as the Int
                        // part of the listener's pair. The second value selects the contact
                        // status.
                        val decodedData = decoder.decode()

                        // notSupported is the default, so any second value other than 2 or 3 falls
                        // through to it.
                        var sensorContactStatus: SensorContactStatus = SensorContactStatus.notSupported
                        when (decodedData.second) {
                            (2) -> sensorContactStatus = SensorContactStatus.noContact
                            (3) -> sensorContactStatus = SensorContactStatus.contactDetected
                        }

                        onHeartRateDataReceivedListener?.invoke(
                            Pair(
                                decodedData.first, sensorContactStatus
                            )
                        )
                    }
                }
            } else {
                Log.e("Zive", "onCharacteristicChanged error, app receiver not ready to receive incoming data!")
            }
        }

        // Completes a queued writeCharacteristic, such as the timestamp or serial number write. On
        // success the head action is removed. On failure it stays and is sent again by the
        // _processActionQueue call below.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic?, status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                var debugMsg = "onCharacteristicWrite (status: " + status.toString()
                if (characteristic != null) {
                    debugMsg = debugMsg + ", uuid: " + characteristic.uuid.toString() + ")"
                } else {
                    debugMsg = debugMsg + ")"
                }
                Log.d("Zive", debugMsg)
                actionQueue.removeAt(0)
            } else {
                Log.d("Zive", "onCharacteristicWrite failed!")
            }

            actionQueueWaitingForResponse = false
            _processActionQueue()
        }

        // Only logs. Nothing in this class issues descriptor reads, so the queue is neither
        // advanced nor changed here.
        override fun onDescriptorRead(
            gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor?, status: Int
        ) {
            super.onDescriptorRead(gatt, descriptor, status)
            Log.d("Zive", "onDescriptorRead")
        }

        // Completes a queued writeDescriptor that enables ECG or heart-rate notifications. It
        // follows the same rule as the other completions: remove the head only on success, then
        // always clear the flag and send the next action.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor?, status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                var debugMsg = "onDescriptorWrite (status: " + status.toString()
                if (descriptor != null) {
                    debugMsg = debugMsg + ", uuid: " + descriptor.uuid.toString() + ")"
                } else {
                    debugMsg = debugMsg + ")"
                }
                Log.d("Zive", debugMsg)
                actionQueue.removeAt(0)
            } else {
                Log.d("Zive", "onDescriptorWrite failed!")
            }

            actionQueueWaitingForResponse = false
            _processActionQueue()
        }
    }

    /**
     * Connect to the given device.
     */
    fun connect(bluetoothDevice: BluetoothDevice, applicationContext: Context? = null) {
        // A null argument keeps the previously saved context, so only the first call has to supply
        // one.
        if (applicationContext != null) {
            savedApplicationContext = applicationContext
        }

        if (savedApplicationContext == null) {
            Log.e("Zive", "ZiveBluetoothManager connect initiated without a valid Context. Connection stopped.")
            return
        }

        // The device is stored before connectGatt, so the connection callback can tell whether
        // cancelConnectionRequest ran in the meantime. autoConnect is false, which requests a
        // direct connection attempt.
        connectionBluetoothDevice = bluetoothDevice
        bluetoothDevice.connectGatt(savedApplicationContext, false, bleGattConnectionCallback)
    }

    /**
     * Cancel connection request (before successful connect).
     */
    fun cancelConnectionRequest() {
        // Nulling the device is the only effect. Any connection still in progress is closed when
        // its STATE_CONNECTED arrives, and a status-133 retry is skipped through the safe call on
        // the device.
        if (connectionBluetoothDevice != null) {
            connectionBluetoothDevice = null
        }
    }

    /**
     * Disconnect device.
     */
    fun disconnect() {
        // _reset runs first and clears connectionBluetoothDevice, so the STATE_DISCONNECTED
        // callback caused by this disconnect does not call the disconnect listener. _reset leaves
        // connectedBLEGatt set, so the disconnect call below still reaches the link.
        _reset()
        connectedBLEGatt?.disconnect()
    }

    /**
     * Set new connection listener.
     */
    fun setOnConnectedListener(listener: () -> Unit) {
        onConnectedListener = listener
    }

    /**
     * Set new ECG data listener.
     */
    fun requestECGData(listener: (UInt, Int, Long) -> Unit) {
        // The listener is replaced at once. If the ECG characteristic is not yet known, the
        // request is only flagged and onServicesDiscovered enables the notification later. ECG
        // samples also need the mode read to have succeeded first.
        onECGDataReceivedListener = listener

        if (connectedBLEGattECGCharacteristic != null) {
            _enableECGNotification()
        } else {
            queuedECGDataRequest = true
        }
    }

    /**
     * Set new ECG Mode value listener.
     */
    fun requestECGModeValue(listener: (UInt) -> Unit) {
        // If the mode is already cached, the listener is called here and cleared. Otherwise it
        // waits for the next successful mode read in onCharacteristicRead, which happens once per
        // discovery.
        onECGModeValueReceivedListener = listener

        if (connectedDeviceECGMode != null) {
            listener(connectedDeviceECGMode!!)
            onECGModeValueReceivedListener = null
        }
    }

    /**
     * Set new Heart Rate data listener.
     */
    fun requestHeartRateData(listener: (Pair<Int, SensorContactStatus>) -> Unit) {
        // Works the same way as requestECGData: it enables the notification now or sets
        // queuedHeartRateDataRequest for onServicesDiscovered to act on.
        onHeartRateDataReceivedListener = listener

        if (connectedBLEGattStandardHeartRateCharacteristic != null) {
            _enableHeartRateNotification()
        } else {
            queuedHeartRateDataRequest = true
        }
    }

    /**
     * Set new Battery Voltage data listener.
     */
    fun requestBatteryVoltageData(listener: (Int) -> Unit) {
        // Later calls only swap the listener, because the timer is created just once. It first
        // fires after 10000 ms and then every 10000 ms. Each run queues a battery read while the
        // characteristic is known. _reset cancels the timer, so after a disconnect this method
        // must be called again to restart it.
        onBatteryVoltageDataReceivedListener = listener

        // Initialize timer each 10 sec to read battery voltage
        if (batteryVoltageReadTimer == null) {
            batteryVoltageReadTimer = Timer()
            batteryVoltageReadTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (connectedBLEGattBatteryCharacteristic != null) {
                        _addActionToQueue(
                            ActionType.readCharacteristic, connectedBLEGattBatteryCharacteristic!!
                        )
                    }
                }
            }, 10000, 10000)
        }
    }

    /**
     * Set new Device Information 'Manufacturer Name' listener.
     */
    fun requestDeviceInformation_ManufacturerName(listener: (String) -> Unit) {
        // With a cached value the listener is called at once but stays registered, so a later
        // successful read, for example after a reconnect, calls it again and then clears it. The
        // four methods below work the same way.
        onStandardDeviceInformationManufacturerNameReceivedListener = listener

        if (connectedBLEManufacturerName != null) {
            listener(connectedBLEManufacturerName!!)
        }
    }

    /**
     * Set new Device Information 'Model Number' listener.
     */
    fun requestDeviceInformation_ModelNumber(listener: (String) -> Unit) {
        onStandardDeviceInformationModelNumberReceivedListener = listener

        if (connectedBLEModelNumber != null) {
            listener(connectedBLEModelNumber!!)
        }
    }

    /**
     * Set new Device Information 'Model Serial' listener.
     */
    fun requestDeviceInformation_ModelSerial(listener: (String) -> Unit) {
        onStandardDeviceInformationModelSerialReceivedListener = listener

        if (connectedBLEModelSerial != null) {
            listener(connectedBLEModelSerial!!)
        }
    }

    /**
     * Set new Device Information 'Hardware Revision' listener.
     */
    fun requestDeviceInformation_HardwareRevision(listener: (String) -> Unit) {
        onStandardDeviceInformationHardwareRevisionReceivedListener = listener

        if (connectedBLEHardwareRevision != null) {
            listener(connectedBLEHardwareRevision!!)
        }
    }

    /**
     * Set new Device Information 'Firmware Revision' listener.
     */
    fun requestDeviceInformation_FirmwareRevision(listener: (String) -> Unit) {
        onStandardDeviceInformationFirmwareRevisionReceivedListener = listener

        if (connectedBLEFirmwareRevision != null) {
            listener(connectedBLEFirmwareRevision!!)
        }
    }

    /**
     * True only between a discovery that found the firmware revision characteristic and the next
     * _reset.
     */
    fun isDeviceInformation_FirmwareRevisionCharacteristicAvailable(): Boolean {
        return connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic != null
    }

    /**
     * Callers can check this before updateSerialNumber, which asserts this characteristic with !!.
     */
    fun isSerialNumberSetCharacteristicAvailable(): Boolean {
        return connectedBLEGattSerialNumberSetCharacteristic != null
    }

    /**
     * Set new disconnection listener.
     */
    fun onDisconnected(listener: (BluetoothDevice) -> Unit) {
        // The listener fires once, on a STATE_DISCONNECTED that still has a held device, and is
        // then cleared.
        onDisconnectedListener = listener
    }

    /**
     * Acquire mac address of connected device.
     */
    fun getConnectedDeviceMacAddressString(): String {
        // Reports the device held since connect, which can be set before the link is up and is
        // dropped by cancelConnectionRequest, disconnect and _reset.
        if (connectionBluetoothDevice != null) {
            return connectionBluetoothDevice!!.address
        } else {
            return ""
        }
    }

    /**
     * Acquire connected bluetooth device object.
     */
    fun getConnectedBluetoothDevice(): BluetoothDevice? {
        // Like the MAC address getter, this returns the held device and not proof of a live link.
        // isConnected tells whether STATE_CONNECTED has been seen.
        return connectionBluetoothDevice
    }

    /**
     * Set new serial number.
     */
    fun updateSerialNumber(newSerialNumber: String) {
        // Encode data
        val encoder = ZiveBluetoothSerialNumberEncoder(newSerialNumber.toInt())
        // newSerialNumber must be a decimal integer string, because toInt throws
        // NumberFormatException otherwise. The write is queued like any other action and completes
        // in onCharacteristicWrite.
        val encodedData = encoder.encode()

        // Add action
        _addActionToQueue(
            ActionType.writeCharacteristic, connectedBLEGattSerialNumberSetCharacteristic!!, encodedData
        )
    }

    /**
     * Enable ECG notification.
     */
    private fun _enableECGNotification() {
        // Both early returns are silent. When the ECG characteristic is not known yet,
        // requestECGData sets the queued flag instead of calling here.
        if (connectedBLEGatt == null) {
            return
        }
        if (connectedBLEGattECGCharacteristic == null) {
            return
        }

        // Turning on local notification routing alone is not enough. The descriptor write below
        // tells the device to send notifications, and only then does onCharacteristicChanged
        // receive ECG packets.
        connectedBLEGatt!!.setCharacteristicNotification(connectedBLEGattECGCharacteristic!!, true)

        // Enable notifications through the first descriptor of the characteristic
        val descriptor = connectedBLEGattECGCharacteristic?.descriptors?.get(0)
        if (descriptor != null) {
            // The descriptor value is set now, but the write waits in the queue until earlier
            // actions finish.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            _addActionToQueue(ActionType.writeDescriptor, descriptor)
        } else {
            Log.e("Zive", "error enabling ECG notification (descriptor could not be acquired)!")
        }
    }

    /**
     * Enable Heart Rate notification.
     */
    private fun _enableHeartRateNotification() {
        // Mirrors _enableECGNotification for the heart-rate characteristic: local notification
        // routing first, then a queued write of the enable value to its first descriptor.
        if (connectedBLEGatt == null) {
            return
        }
        if (connectedBLEGattStandardHeartRateCharacteristic == null) {
            return
        }

        connectedBLEGatt!!.setCharacteristicNotification(
            connectedBLEGattStandardHeartRateCharacteristic!!, true
        )

        // Enable notifications through the first descriptor of the characteristic
        val descriptor = connectedBLEGattStandardHeartRateCharacteristic?.descriptors?.get(0)
        if (descriptor != null) {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            _addActionToQueue(ActionType.writeDescriptor, descriptor)
        } else {
            Log.e("Zive", "error enabling Heart Rate notification (descriptor could not be acquired)!")
        }
    }

    /**
     * Send timestamp to ZIVE device
     */
    private fun _sendTimestamp() {
        // Encode data
        val encoder = ZiveBluetoothTimestampEncoder(System.currentTimeMillis() / 1000)
        // The timestamp is sent in whole seconds, with integer division dropping the milliseconds,
        // so 12_345_678 ms becomes 12_345.
        val encodedData = encoder.encode()

        // Add action
        _addActionToQueue(
            ActionType.writeCharacteristic, connectedBLEGattTimestampCharacteristic!!, encodedData
        )
    }

    /**
     * Add action to action queue.
     */
    private fun _addActionToQueue(
        actionType: ActionType, actionObject: Any, actionValue: ByteArray? = null
    ) {
        // The action is appended first and then sending is attempted. If a request is already in
        // flight, _processActionQueue returns, and the completion callback of that request picks
        // this action up later.
        actionQueue.add(BluetoothCharacteristicAction(actionType, actionObject, actionValue))
        _processActionQueue()
    }

    /**
     * Process the action queue. The battery timer's thread and the GATT callbacks' threads both call
     * it, so it is synchronized and only one of them marks an action in flight.
     */
    @Synchronized
    private fun _processActionQueue() {
        // Returns without sending when the queue is empty, when a request is in flight, or when
        // there is no gatt. In the last case the actions stay queued until a later call finds a
        // gatt. The head is only read here. Removal happens in the success callbacks.
        if (actionQueue.size == 0) {
            return
        }
        if (actionQueueWaitingForResponse) {
            return
        }

        if (connectedBLEGatt != null) {
            val action = actionQueue[0]
            // The flag is set before the gatt call, so a second caller that gets the lock next
            // cannot send another request while this one is pending.
            actionQueueWaitingForResponse = true

            when (action.type) {
                ActionType.readCharacteristic -> {
                    connectedBLEGatt?.readCharacteristic(action.obj as BluetoothGattCharacteristic)
                }
                ActionType.writeDescriptor -> {
                    connectedBLEGatt?.writeDescriptor(action.obj as BluetoothGattDescriptor)
                }
                ActionType.writeCharacteristic -> {
                    val characteristic = action.obj as BluetoothGattCharacteristic
                    // The value is copied onto the shared characteristic object just before
                    // writing. Setting it at queue time could let a later queued write to the same
                    // characteristic overwrite it before it is sent.
                    characteristic.value = action.value
                    connectedBLEGatt?.writeCharacteristic(characteristic)
                }
            }
        }
    }

    /**
     * Reset all variables.
     */
    private fun _reset() {
        // This clears per-connection state: the flags, most discovered handles, cached values, the
        // queue and the battery timer. It leaves the listeners, savedApplicationContext and
        // connectedBLEGatt alone. disconnect relies on connectedBLEGatt still being set, and the
        // STATE_DISCONNECTED branch clears it.
        isConnected = false
        connectionBluetoothDevice = null
        connectedBLEGattECGCharacteristic = null
        connectedBLEGattStandardHeartRateCharacteristic = null
        connectedBLEGattBatteryCharacteristic = null
        connectedBLEGattTimestampCharacteristic = null
        connectedBLEGattStandardDeviceInformationService = null
        connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic = null
        connectedBLEGattStandardDeviceInformationModelNumberCharacteristic = null
        connectedBLEGattStandardDeviceInformationModelSerialCharacteristic = null
        connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic = null
        connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic = null
        queuedECGDataRequest = false
        queuedHeartRateDataRequest = false
        // Clearing the queue and the in-flight flag together lets the next connection start
        // sending from an empty queue.
        actionQueue.clear()
        actionQueueWaitingForResponse = false
        connectedDeviceECGMode = null
        connectedBLEManufacturerName = null
        connectedBLEModelNumber = null
        connectedBLEModelSerial = null
        connectedBLEHardwareRevision = null
        connectedBLEFirmwareRevision = null
        // The timer is cancelled and nulled, so the next requestBatteryVoltageData call creates a
        // new one.
        batteryVoltageReadTimer?.cancel()
        batteryVoltageReadTimer = null
    }

    /**
     * obj is a BluetoothGattCharacteristic for readCharacteristic and writeCharacteristic and a
     * BluetoothGattDescriptor for writeDescriptor, and _processActionQueue casts it to match.
     * value is used only by writeCharacteristic.
     */
    data class BluetoothCharacteristicAction(
        val type: ActionType, val obj: Any, val value: ByteArray?
    )

    /**
     * Holds the UUIDs that onServicesDiscovered and onCharacteristicChanged look up, the ECG
     * sample spacing used for timestamps, and a shared instance. The constructor is public, so any
     * other instance keeps its own connection, queue and listeners.
     */
    companion object {
        // Time between consecutive ECG samples in milliseconds
        val ecgDataRate: Int = 5

        val ZIVE_SERVICE = UUID.fromString("b83d4223-8cc7-4689-c94c-69378484ad8e")
        val ZIVE_ECG_CHARACTERISTIC = UUID.fromString("00004224-0000-1000-8000-00805f9b34fb")
        val ZIVE_ECG_MODE_CHARACTERISTIC = UUID.fromString("00004225-0000-1000-8000-00805f9b34fb")
        val ZIVE_BATTERY_CHARACTERISCTIC = UUID.fromString("00004226-0000-1000-8000-00805f9b34fb")
        val ZIVE_TIMESTAMP_CHARACTERISTIC = UUID.fromString("00004225-0000-1000-8000-00805f9b34fb")
        val ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC =
            UUID.fromString("00004225-0000-1000-8000-00805f9b34fb")

        var ZIVE_STANDARD_HEART_RATE_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC =
            UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB")

        var ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE =
            UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC =
            UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC =
            UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC =
            UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC =
            UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC =
            UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")

        // Singleton
        val instance = ZiveBluetoothManager()
    }

    /**
     * Starts at unknown. This class never changes it, so it changes only when a caller sets it.
     */
    var firmwareUpdateStatus = FirmwareUpdateStatus.unknown
}
