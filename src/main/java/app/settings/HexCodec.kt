/*
 * Converts between byte arrays and hex, base64 and UTF-8 text, and adds top-level and extension
 * functions that call the same object.
 */
package app.settings

import android.util.Base64

private const val HEX = "0123456789ABCDEF"

/**
 * The one hex, base64 and UTF-8 helper. Base64 uses the URL-safe alphabet without wrapping or
 * padding in both directions.
 */
object HexCodec {
    private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * Writes each byte as two upper-case hex digits, so 0x1F gives "1F".
     */
    fun toHex(bytes: ByteArray): String {
        val hex = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and is written as "FF"
            // rather than giving a negative index.
            val value = byte.toInt() and 0xFF
            hex.append(HEX[value shr 4]).append(HEX[value and 0x0F])
        }
        return hex.toString()
    }

    /**
     * Reads the string in pairs of characters, with the first character giving the high four bits.
     * For example, "1f" is upper-cased and gives 1 * 16 + 15 = 0x1F. The output holds length / 2
     * bytes.
     */
    fun hexToBytes(source: String): ByteArray {
        val dest = ByteArray(source.length / 2)
        val uppercaseH = source.uppercase()
        for (index in 0 until source.length step 2) {
            dest[index shr 1] = (HEX.indexOf(uppercaseH[index]).shl(4) or HEX.indexOf(uppercaseH[index + 1])).toByte()
        }
        return dest
    }

    fun toUtf8Bytes(source: String): ByteArray = source.toByteArray(Charsets.UTF_8)

    fun toUtf8String(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    fun decodeBase64(source: String): ByteArray = Base64.decode(source, BASE64_FLAGS)

    fun toBase64String(bytes: ByteArray): String = Base64.encodeToString(bytes, BASE64_FLAGS)

    /**
     * Appends each char code in lower-case hex with no padding or separator, so "A\n" gives "41" +
     * "a" = "41a".
     */
    fun charsToHex(source: String): String {
        val hexBuffer = StringBuffer()

        source.toCharArray().forEach { char ->
            hexBuffer.append(
                Integer.toHexString(char.code)
            )
        }

        return hexBuffer.toString()
    }
}

/**
 * Each function from here to the end only forwards to HexCodec, so both call styles give the same
 * output.
 */
fun charsToHex(source: String): String = HexCodec.charsToHex(source)

fun String.decodeBase64(): ByteArray = HexCodec.decodeBase64(this)

fun String.hexToBytes(): ByteArray = HexCodec.hexToBytes(this)

fun String.toUtf8Bytes(): ByteArray = HexCodec.toUtf8Bytes(this)

fun ByteArray.toHex(): String = HexCodec.toHex(this)

fun ByteArray.toBase64(): String = HexCodec.toBase64String(this)

fun ByteArray.toUtf8String(): String = HexCodec.toUtf8String(this)
