/*
 * Checks the byte-level codecs against hand-built packets, with no Android setup. It covers both
 * encoders, the ECG splitter with one and two channels, and both heart-rate value widths.
 */
package com.example.myapplication.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ZiveBluetoothCodecsTest {
    /**
     * Takes Ints so that values above 127 can be written as hex; toByte keeps the low 8 bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun encodersWriteUnsignedLittleEndian() {
        assertArrayEquals(bytes(0xD2, 0x04), ZiveBluetoothSerialNumberEncoder(1234).encode())
        // 9999 is 0x270F, so 0F comes first.
        assertArrayEquals(bytes(0x0F, 0x27), ZiveBluetoothSerialNumberEncoder(9999).encode())
        // 4102444800 is past Int's range: it must stay unsigned.
        assertArrayEquals(bytes(0x00, 0x57, 0x86, 0xF4), ZiveBluetoothTimestampEncoder(4102444800L).encode())
    }

    @Test
    fun ecgPacketSplitsInterleavedSamplesByChannel() {
        // With two channels, samples 0 and 2 (1, 65535) go to channel 0, and samples 1 and 3 (2,
        // 0x1234) go to channel 1.
        val packet = bytes(0x01, 0x00, 0x02, 0x00, 0xFF, 0xFF, 0x34, 0x12)
        assertEquals(listOf(listOf(1u, 65535u), listOf(2u, 0x1234u)), ZiveBluetoothECGPacketDecoder(packet, 2u).decode())
        assertEquals(listOf(listOf(1u, 2u, 65535u, 0x1234u)), ZiveBluetoothECGPacketDecoder(packet, 1u).decode())
    }

    @Test
    fun heartRateReadsBothFormatsAndContactBits() {
        // Flags bit 0 clear: UINT8 beats per minute; contact bits 11: contact detected.
        assertEquals(Pair(200, 3), HeartRatePacketDecoder(bytes(0x06, 200)).decode())
        // Flags bit 0 set: UINT16; contact bits 10: no contact.
        assertEquals(Pair(300, 2), HeartRatePacketDecoder(bytes(0x05, 0x2C, 0x01)).decode())
        // Flags 0 give contact code 0, which is returned as it is.
        assertEquals(Pair(60, 0), HeartRatePacketDecoder(bytes(0x00, 60)).decode())
    }
}
