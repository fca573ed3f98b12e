package com.example.myapplication.bluetooth

/**
 * Encodes the phone's Unix time in seconds for the timestamp characteristic: an unsigned 32-bit
 * value, little-endian, 4 bytes.
 */
class ZiveBluetoothTimestampEncoder(private val timestamp: Long) {
    fun encode(): ByteArray {
        // Shifting the Long keeps times past Int's range; 4102444800 gives 00 57 86 F4.
        return ByteArray(4) { index -> (timestamp shr (8 * index)).toByte() }
    }
}
