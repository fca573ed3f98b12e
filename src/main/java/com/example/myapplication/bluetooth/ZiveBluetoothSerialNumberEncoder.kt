package com.example.myapplication.bluetooth

/**
 * Encodes a serial number for the serial-number-set characteristic: an unsigned 16-bit value,
 * little-endian (1234 gives D2 04). Its 2 bytes tell it apart from the 4-byte timestamp written to
 * the same characteristic.
 */
class ZiveBluetoothSerialNumberEncoder(private val serialNumber: Int) {
    fun encode(): ByteArray {
        // Only the low 16 bits are kept: 9999 gives 0F 27, and 65536 gives 00 00.
        return byteArrayOf(serialNumber.toByte(), (serialNumber shr 8).toByte())
    }
}
