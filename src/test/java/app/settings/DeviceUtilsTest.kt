package app.settings

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    // A typed card number must pass the Luhn rule.
    @Test
    fun luhnAcceptsValidNumbersAndRejectsOthers() {
        assertTrue(DeviceUtils.isValidLuhn("4111111111111111"))
        assertTrue(DeviceUtils.isValidLuhn("79927398713"))
        assertFalse(DeviceUtils.isValidLuhn("4111111111111112"))
        assertFalse(DeviceUtils.isValidLuhn("4111 1111 1111 1111"))
        assertFalse(DeviceUtils.isValidLuhn(""))
    }

    // The card's MF data is a tag 88 record holding 4F (AID), 4A (VUID), 50 and 4B
    // records, with one-byte lengths written by toHexByte; the VUID is read back by two lookups.
    @Test
    fun tlvLookupReadsTheVuidOutOfTheMfRecord() {
        assertEquals("07", DeviceUtils.toHexByte(7))
        assertEquals("29", DeviceUtils.toHexByte(41))
        val aid = "4F" + DeviceUtils.toHexByte(3) + "A1A2A3"
        val vuid = "4A" + DeviceUtils.toHexByte(10) + "0102030405060708090A"
        val label = "50" + DeviceUtils.toHexByte(2) + "5556"
        val version = "4B0106"
        val body = aid + vuid + label + version
        val mf = HexCodec.hexToBytes("88" + DeviceUtils.toHexByte(body.length / 2) + body)

        val inner = DeviceUtils.findTlvValue(HexCodec.hexToBytes("88"), mf)
        assertArrayEquals(HexCodec.hexToBytes(body), inner)
        assertArrayEquals(
            HexCodec.hexToBytes("0102030405060708090A"),
            DeviceUtils.findTlvValue(HexCodec.hexToBytes("4A"), inner),
        )
        assertEquals(0, DeviceUtils.findTlvValue(HexCodec.hexToBytes("4C"), inner).size)
        assertEquals(0, DeviceUtils.findTlvValue(HexCodec.hexToBytes("88"), HexCodec.hexToBytes("8805A1A2")).size)
    }
}
