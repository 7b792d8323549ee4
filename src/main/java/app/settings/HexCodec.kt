package app.settings

import android.util.Base64

private const val HEX = "0123456789ABCDEF"

/**
 * Writes each char code in lowercase hex without padding, so "\n" gives "a" and "A" gives "41".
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

/**
 * Uses the URL-safe alphabet.
 */
fun String.decodeBase64(): ByteArray {
    return android.util.Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

/**
 * Reads two chars per byte after uppercasing, so "1f" gives 0x1F (31). An odd length throws on the
 * last char.
 */
fun String.hexToBytes(): ByteArray {
    val dest = ByteArray(length / 2)
    val uppercaseH = this.uppercase()
    for (index in 0 until length step 2) {
        dest[index shr 1] = (HEX.indexOf(uppercaseH[index]).shl(4) or HEX.indexOf(uppercaseH[index + 1])).toByte()
    }
    return dest
}

fun String.toUtf8Bytes(): ByteArray = toByteArray(Charsets.UTF_8)
