package app.settings

/** One byte as two upper-case hex digits (0x1F -> "1F"), through the app's hex codec. */
object HexUtils {
    fun byteToHex(value: Byte): String = HexCodec.toHex(byteArrayOf(value))
}
