package eu.belritec.sitraining

/**
 * Card number from a Reader BT CardStateChange message: u16 LE id 0x1101, u16 LE length, u32 LE
 * card at 4 and the state byte at 8, 1 when the card is inserted.
 */
object FastCardNumber {
    // For example, 01 11 07 00 40 F4 7B 00 01 0A 00 gives 8123456; a removed card gives null.
    fun fromReaderBtState(value: ByteArray): Long? {
        if (value.size < 9 || u16(value, 0) != 0x1101 || value[8].toInt() != 1) return null
        return u32(value, 4)
    }
}
