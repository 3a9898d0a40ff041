/*
 * Finds a card family from a card number, reads the card number out of a detection payload, and
 * decodes a card memory dump into a BtCard. family picks the offsets that decode uses. decode
 * returns null if the stored number differs from the detected one or a size, count or control
 * punch check fails. Fixed punches that cannot be read are only left out. Punches come back sorted
 * by type code.
 */
package eu.belritec.sitraining

/**
 * Decoder for detected SI cards.
 */
object SiUsbCardCodec {
    /**
     * firstPunchOffset is the offset of the first punch record and countOffset that of the
     * punch-count byte; btFamily is passed to BtCard.
     */
    enum class Family(val btFamily: Int, val firstPunchOffset: Int, val maxPunches: Int, val countOffset: Int, val blocks: Int) {
        SI5(5, 32, 30, 23, 1), SI6(6, 128, 64, 18, 3), SI8(8, 136, 50, 22, 2),
        SI9(9, 56, 50, 22, 2), PCARD(4, 176, 20, 22, 2), SI10(15, 128, 64, 22, 5)
    }

    /**
     * Numbers 3_000_000..3_999_999, 5_000_000..6_999_999 and values of 0 or below map to no
     * family.
     */
    fun family(number: Long): Family? = when (number) {
        in 1..499_999 -> Family.SI5
        in 500_000..999_999, in 0xFF0000..0xFFFFFF -> Family.SI6
        in 1_000_000..1_999_999 -> Family.SI9
        in 2_000_000..2_999_999 -> Family.SI8
        in 4_000_000..4_999_999 -> Family.PCARD
        in 7_000_000..9_999_999 -> Family.SI10
        else -> null
    }

    fun numberFromDetection(command: Int, data: ByteArray): Long? = when (command) {
        0xE5 -> {
            if (data.size < 4) null
            else {
                // The series byte lifts the 16-bit id: series 3 with id 12345 gives 312345, while
                // series 0 or 1 leaves the id unchanged.
                val series = data.uByte(1); val id = (data.uByte(2) shl 8) or data.uByte(3)
                (if (series >= 2) id + series * 100_000 else id).toLong()
            }
        }
        // 0xE6 reads four big-endian bytes from index 0; 0xE8 reads three from index 1.
        0xE6 -> if (data.size >= 4) data.u32(0) else null
        0xE8 -> if (data.size >= 4) data.u24(1) else null
        else -> null
    }

    fun decode(data: ByteArray, family: Family, detectedNumber: Long): BtCard? {
        val si5 = family == Family.SI5; val si6 = family == Family.SI6
        val number = (if (si5) {
            if (data.size < 7) return null
            val series = data.uByte(6); val id = data.u16(4); if (series >= 2) id + series * 100_000 else id
        } else {
            // The number is stored as three big-endian bytes: at 11..13 for SI6, and at 25..27 for
            // every other non-SI5 family.
            val numberOffsets = when (family) { Family.SI6 -> intArrayOf(11, 12, 13); Family.SI10 -> intArrayOf(25, 26, 27); else -> intArrayOf(25, 26, 27) }
            if (data.size <= numberOffsets[2]) return null else (data.uByte(numberOffsets[0]) shl 16) or (data.uByte(numberOffsets[1]) shl 8) or data.uByte(numberOffsets[2])
        }).toLong()
        if (number != detectedNumber || data.size <= family.countOffset) return null
        // The SI5 count byte is one above the punch count.
        var count = data.uByte(family.countOffset); if (si5) count--
        if (count !in 0..family.maxPunches) return null
        // Example: SI8 with 10 punches needs 136+4*10 = 176 bytes; SI5 with 5 punches needs
        // 32+3*5+2 = 49.
        val requiredSize = family.firstPunchOffset + (if (si5) 3 else 4) * count + if (si5) 2 else 0
        if (data.size < requiredSize) return null

        fun time(offset: Int, ptd: Int?): Long? {
            if (offset + 1 >= data.size) return null
            val seconds = data.u16(offset); if (seconds == 0xEEEE || seconds >= 43200) return null
            // 0xEEEE or 43200 s and above mean no time. With a ptd byte, bit 0 adds 12 h and bits
            // 1–3 (capped at 6) add 24 h each. For example, ptd 5 gives (2*24+12)*3600 s plus
            // seconds.
            return (((if (ptd == null) 0 else ((ptd shr 1) and 7).coerceIn(0, 6)) * 24 + if (ptd == null) 0 else (ptd and 1) * 12) * 3600L + seconds) * 1000L
        }
        fun fixedPunch(type: Int, timeOffset: Int, ptdOffset: Int?, codeOffset: Int?): BtPunch? {
            if (data.size <= timeOffset + 1 || ptdOffset != null && data.size <= ptdOffset) return null
            val ptd = ptdOffset?.let { data.uByte(it) }; val timeMs = time(timeOffset, ptd) ?: return null
            // The top two ptd bits extend the code: ptd 0x40 adds 256.
            val code = (codeOffset?.takeIf { it < data.size }?.let { data.uByte(it) } ?: 0) + if (ptd == null) 0 else ((ptd and 0xC0) shl 2)
            return BtPunch(type, code, timeMs)
        }
        val out = mutableListOf<BtPunch>()
        if (si5) {
            fixedPunch(3, 19, null, null)?.let(out::add); fixedPunch(5, 21, null, null)?.let(out::add); fixedPunch(2, 25, null, null)?.let(out::add)
        } else if (si6) {
            fixedPunch(3, 26, 24, 25)?.let(out::add); fixedPunch(5, 22, 20, 21)?.let(out::add)
            fixedPunch(2, 30, 28, 29)?.let(out::add); fixedPunch(1, 34, 32, 33)?.let(out::add)
        } else {
            fixedPunch(3, 14, 12, 13)?.let(out::add); fixedPunch(5, 18, 16, 17)?.let(out::add); fixedPunch(2, 10, 8, 9)?.let(out::add)
        }
        var offset = family.firstPunchOffset
        repeat(count) {
            // For SI5, a record that would start on a multiple of 16 moves past that byte.
            if (si5 && offset % 16 == 0) offset++
            if (offset + (if (si5) 2 else 3) >= data.size) return null
            val ptd = if (si5) null else data.uByte(offset)
            val control = ((if (ptd == null) 0 else ((ptd and 0xC0) shl 2)) + data.uByte(offset + if (si5) 0 else 1))
            // A control punch without a valid time aborts the whole decode.
            out += BtPunch(7, control, time(offset + if (si5) 1 else 2, ptd) ?: return null)
            offset += if (si5) 3 else 4
        }
        // The sort is stable, so control punches keep card order; type codes missing from the list
        // get index -1 and sort first.
        val order = listOf(1, 2, 3, 4, 7, 5, 6)
        return BtCard(number, family.btFamily, out.sortedBy { order.indexOf(it.type) })
    }

    /**
     * The helpers read unsigned big-endian values; u32 masks in Long so a high top byte stays
     * positive.
     */
    private fun ByteArray.uByte(i: Int) = this[i].toInt() and 0xff
    private fun ByteArray.u16(i: Int) = (uByte(i) shl 8) or uByte(i + 1)
    private fun ByteArray.u24(i: Int) = ((uByte(i) shl 16) or (uByte(i + 1) shl 8) or uByte(i + 2)).toLong()
    private fun ByteArray.u32(i: Int) = ((this[i].toLong() and 0xff) shl 24) or u24(i + 1)
}
