package eu.belritec.sitraining

object SiUsbProtocol {
    // CRC over 16-bit big-endian words, polynomial 0x8005; an even length above two gets a trailing zero word
    fun crc(bytes: ByteArray): Int {
        if (bytes.isEmpty()) return 0
        // The first two bytes seed the register directly, so one byte 0x12 returns 0x1200 with no
        // polynomial step.
        var crc = (bytes[0].toInt() and 0xff shl 8) or ((if (1 < bytes.size) bytes[1] else 0).toInt() and 0xff)
        var index = 2
        // In Kotlin (1 - 2) % 2 is -1, so a one-byte input gets no pad word; a two-byte input gets
        // none either, as the CRC of two bytes is those bytes.
        val involvesFinalPad = bytes.size > 2 && (bytes.size - 2) % 2 == 0
        while (index < bytes.size || involvesFinalPad && index == bytes.size) {
            var word = if (index < bytes.size) (bytes[index].toInt() and 0xff) shl 8 else 0
            // An odd length leaves its last byte alone in the high half, with a zero low half.
            if (index + 1 < bytes.size) word = word or (bytes[index + 1].toInt() and 0xff)
            repeat(16) {
                // The top bit is read before the shift, because the XOR applies to the bit shifted
                // out.
                val high = crc and 0x8000 != 0
                crc = ((crc shl 1) or ((word and 0x8000) ushr 15)) and 0xffff
                if (high) crc = crc xor 0x8005
                word = (word shl 1) and 0xffff
            }
            index += 2
        }
        return crc
    }

    // Builds 0xFF STX code length args... crcHi crcLo ETX
    fun command(code: Int, vararg args: Int): ByteArray {
        // toByte would silently truncate anything above 255, including the argument count that
        // fills the length byte.
        require(code in 0..255 && args.size <= 255 && args.all { it in 0..255 })
        val payload = byteArrayOf(code.toByte(), args.size.toByte()) + args.map { it.toByte() }
        val checksum = crc(payload)
        return byteArrayOf(0xff.toByte(), 0x02) + payload + byteArrayOf((checksum shr 8).toByte(), checksum.toByte(), 0x03)
    }

    class Parser {
        private val buffer = mutableListOf<Byte>()
        var rejected = 0
            private set

        fun feed(bytes: ByteArray): List<SiUsbFrame> {
            buffer.addAll(bytes.toList())
            val out = mutableListOf<SiUsbFrame>()
            while (buffer.isNotEmpty()) {
                if ((buffer.first().toInt() and 0xff) != 0x02) {
                    buffer.removeAt(0)
                    continue
                }
                if (buffer.size < 3) break
                val length = buffer[2].toInt() and 0xff
                // A minimum of 2 guarantees the 16-bit field read from bytes 3 and 4.
                if (length !in 2..252) {
                    rejected++
                    buffer.removeAt(0)
                    continue
                }
                // STX, command, length, payload, two CRC bytes, ETX
                val total = length + 6
                // For example, length 4 needs 10 buffered bytes.
                if (buffer.size < total) break
                val frame = buffer.take(total).toByteArray()
                val actualCrc = ((frame[length + 3].toInt() and 0xff) shl 8) or (frame[length + 4].toInt() and 0xff)
                // The CRC covers the command, length and payload, the same span command()
                // checksums.
                val checksumValid = frame.last().toInt() and 0xff == 0x03 && actualCrc == crc(frame.copyOfRange(1, length + 3))
                if (checksumValid) {
                    out += SiUsbFrame(
                        frame[1].toInt() and 0xff,
                        ((frame[3].toInt() and 0xff) shl 8) or (frame[4].toInt() and 0xff),
                        frame.copyOfRange(5, length + 3),
                    )
                    repeat(total) { buffer.removeAt(0) }
                } else {
                    // Dropping only the STX byte lets the scan find a real frame that starts
                    // inside the rejected bytes.
                    rejected++
                    buffer.removeAt(0)
                }
            }
            // Drop an oversized backlog that never resolved into frames
            if (buffer.size > 4096) {
                buffer.clear()
                rejected++
            }
            return out
        }
    }
}
