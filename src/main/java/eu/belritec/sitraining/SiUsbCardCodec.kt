package eu.belritec.sitraining

/**
 * Decoder for detected SI cards.
 */
object SiUsbCardCodec {
    /**
     * first is the offset of the first punch record and countPos that of the punch-count byte;
     * printable is passed to BtCard.
     */
    enum class Family(val printable: Int, val first: Int, val maxPunches: Int, val countPos: Int, val blocks: Int) {
        SI5(5, 32, 30, 23, 1), SI6(6, 128, 64, 18, 3), SI8(8, 136, 50, 22, 2),
        SI9(9, 56, 50, 22, 2), PCARD(4, 176, 20, 22, 2), SI10(15, 128, 64, 22, 5)
    }

    /**
     * 0xFF0000..0xFFFFFF also maps to SI6, while gaps such as 3_000_000..3_999_999 give null.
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

    fun numberFromDetection(cmd: Int, data: ByteArray): Long? = when (cmd) {
        0xE5 -> {
            if (data.size < 4) null
            else {
                // Byte 1 is a series; from 2 up it adds series × 100_000, so series 3 with 12345
                // gives 312345.
                val cn = data.uByte(1); val id = (data.uByte(2) shl 8) or data.uByte(3)
                (if (cn >= 2) id + cn * 100_000 else id).toLong()
            }
        }
        0xE6 -> if (data.size >= 4) data.u32(0) else null
        0xE8 -> if (data.size >= 4) data.u24(1) else null
        else -> null
    }

    fun decode(data: ByteArray, family: Family, detectedNumber: Long): BtCard? {
        val si5 = family == Family.SI5; val si6 = family == Family.SI6
        val number = (if (si5) {
            if (data.size < 7) return null
            val hi = data.uByte(6); val lo = data.u16(4); if (hi >= 2) lo + hi * 100_000 else lo
        } else {
            val p = when (family) { Family.SI6 -> intArrayOf(11, 12, 13); Family.SI10 -> intArrayOf(25, 26, 27); else -> intArrayOf(25, 26, 27) }
            if (data.size <= p[2]) return null else (data.uByte(p[0]) shl 16) or (data.uByte(p[1]) shl 8) or data.uByte(p[2])
        }).toLong()
        // Data whose number differs from the detected one is rejected.
        if (number != detectedNumber || data.size <= family.countPos) return null
        // On SI5 the count byte is one above the punch count.
        var count = data.uByte(family.countPos); if (si5) count--
        if (count !in 0..family.maxPunches) return null
        // Records take 3 bytes on SI5 and 4 otherwise; SI6 with 10 punches needs 128 + 40 = 168
        // bytes.
        val used = family.first + (if (si5) 3 else 4) * count + if (si5) 2 else 0
        if (data.size < used) return null

        fun time(a: Int, ptd: Int?): Long? {
            if (a + 1 >= data.size) return null
            val t = data.u16(a); if (t == 0xEEEE || t >= 43200) return null
            // Bits 1–3 of ptd give the day, capped at 6, and bit 0 adds 12 hours, so ptd 5 adds 60
            // hours.
            return (((if (ptd == null) 0 else ((ptd shr 1) and 7).coerceIn(0, 6)) * 24 + if (ptd == null) 0 else (ptd and 1) * 12) * 3600L + t) * 1000L
        }
        fun item(type: Int, a: Int, ptdA: Int?, codeA: Int?): BtPunch? {
            if (data.size <= a + 1 || ptdA != null && data.size <= ptdA) return null
            val ptd = ptdA?.let { data.uByte(it) }; val epoch = time(a, ptd) ?: return null
            // Bits 6–7 of ptd extend the code, so ptd 0x40 with code byte 10 gives 266.
            val code = (codeA?.takeIf { it < data.size }?.let { data.uByte(it) } ?: 0) + if (ptd == null) 0 else ((ptd and 0xC0) shl 2)
            return BtPunch(type, code, epoch)
        }
        val out = mutableListOf<BtPunch>()
        if (si5) {
            item(3, 19, null, null)?.let(out::add); item(5, 21, null, null)?.let(out::add); item(2, 25, null, null)?.let(out::add)
        } else if (si6) {
            item(3, 26, 24, 25)?.let(out::add); item(5, 22, 20, 21)?.let(out::add)
            item(2, 30, 28, 29)?.let(out::add); item(1, 34, 32, 33)?.let(out::add)
        } else {
            item(3, 14, 12, 13)?.let(out::add); item(5, 18, 16, 17)?.let(out::add); item(2, 10, 8, 9)?.let(out::add)
        }
        var a = family.first
        repeat(count) {
            // SI5 skips the first byte of each 16-byte row.
            if (si5 && a % 16 == 0) a++
            if (a + (if (si5) 2 else 3) >= data.size) return null
            val ptd = if (si5) null else data.uByte(a)
            val control = ((if (ptd == null) 0 else ((ptd and 0xC0) shl 2)) + data.uByte(a + if (si5) 0 else 1))
            // A bad punch record fails the whole decode, while bad fixed records are only dropped.
            out += BtPunch(7, control, time(a + if (si5) 1 else 2, ptd) ?: return null)
            a += if (si5) 3 else 4
        }
        val order = listOf(1, 2, 3, 4, 7, 5, 6)
        return BtCard(number, family.printable, out.sortedBy { order.indexOf(it.type) })
    }

    private fun ByteArray.uByte(i: Int) = this[i].toInt() and 0xff
    private fun ByteArray.u16(i: Int) = (uByte(i) shl 8) or uByte(i + 1)
    private fun ByteArray.u24(i: Int) = ((uByte(i) shl 16) or (uByte(i + 1) shl 8) or uByte(i + 2)).toLong()
    private fun ByteArray.u32(i: Int) = ((this[i].toLong() and 0xff) shl 24) or u24(i + 1)
}
