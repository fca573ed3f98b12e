package com.example.myapplication.bluetooth

/**
 * Decodes one ECG notification. The ECG mode is the number of channels; the packet holds unsigned
 * 16-bit little-endian samples interleaved channel by channel (ch0, ch1, ch0, ch1, ...).
 */
class ZiveBluetoothECGPacketDecoder(private val packet: ByteArray, private val ecgMode: UInt) {
    /**
     * One list of samples per channel, in the order they were taken.
     */
    fun decode(): List<List<UInt>> {
        val channelCount = ecgMode.toInt()
        // A mode of 0 would divide by zero below.
        if (channelCount == 0) {
            return emptyList()
        }
        // A trailing partial sample set is ignored.
        val samplesPerChannel = packet.size / 2 / channelCount
        return List(channelCount) { channel ->
            List(samplesPerChannel) { index -> _sampleAt(index * channelCount + channel) }
        }
    }

    private fun _sampleAt(sampleIndex: Int): UInt {
        // Byte.toUInt sign-extends, so 0xFF would become 0xFFFFFFFF without the mask.
        val low = packet[2 * sampleIndex].toUInt() and 0xFFu
        val high = packet[2 * sampleIndex + 1].toUInt() and 0xFFu
        return low or (high shl 8)
    }
}
