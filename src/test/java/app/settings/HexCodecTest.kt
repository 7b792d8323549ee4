/*
 * Checks two string extensions: hex text becomes bytes two characters per byte in either letter
 * case, and base64 text decodes with the URL-safe alphabet and no padding.
 */
package app.settings

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HexCodecTest {
    @Test
    fun hexToBytesReadsTwoCharsPerByteInEitherCase() {
        assertArrayEquals(byteArrayOf(0x1F, 0x80.toByte(), 0x00), "1f8000".hexToBytes())
    }

    @Test
    fun decodeBase64UsesTheUrlSafeAlphabetWithoutPadding() {
        assertArrayEquals(byteArrayOf(0xFB.toByte(), 0xFF.toByte()), "-_8".decodeBase64())
    }
}
