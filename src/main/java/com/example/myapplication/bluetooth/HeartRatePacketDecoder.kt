package com.example.myapplication.bluetooth

/**
 * Decodes a standard Heart Rate Measurement (0x2A37) notification.
 */
class HeartRatePacketDecoder(private val packet: ByteArray) {
    /**
     * first: beats per minute, UINT8 at offset 1, or UINT16 little-endian when flags bit 0 is set.
     * second: the sensor contact status, flags bits 1-2 (2 no contact, 3 contact detected, 0 or 1
     * not supported).
     */
    fun decode(): Pair<Int, Int> {
        // The packet needs at least 2 bytes, or 3 when flags bit 0 is set; a shorter packet
        // throws. For example, 05 2C 01 gives 0x012C = 300 bpm with contact bits 10.
        val flags = packet[0].toInt() and 0xFF
        var beatsPerMinute = packet[1].toInt() and 0xFF
        if (flags and 0x01 != 0) {
            beatsPerMinute = beatsPerMinute or ((packet[2].toInt() and 0xFF) shl 8)
        }
        return Pair(beatsPerMinute, (flags shr 1) and 0x03)
    }
}
