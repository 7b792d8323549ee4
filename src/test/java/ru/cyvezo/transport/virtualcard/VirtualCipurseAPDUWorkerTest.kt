/*
 * Feeds APDU commands to VirtualCipurseAPDUWorkerImpl the way a validator would: select the
 * application, read nothing before authentication, select the MF, run the challenge and response,
 * then read the IDF and records. The card is built in the test and placed in App's card cache, and
 * its status is set to 200 with a current time so the availability check passes. TestCrypto
 * computes the cryptograms as plain SHA-256, so the test can compute the expected bytes itself.
 */
package ru.cyvezo.transport.virtualcard

import app.settings.DeviceUtils
import app.settings.HexCodec
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cyvezo.transport.App

/**
 * HCE: a validator selects the card application, selects the MF, authenticates and reads
 * a file. The card is one built here and put into the worker's card cache, the way loadCard leaves
 * it after decrypting (saving it needs AndroidKeyStore, which Robolectric lacks). The crypto worker
 * is replaced for the same reason: VirtualCipurseCryptoWorkerImpl keeps its key in AndroidKeyStore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VirtualCipurseAPDUWorkerTest {
    /**
     * The status word every successful response ends with.
     */
    private val ok = VirtualCipurseStatusWord.SUCCESS
    private val vid = "vid-apdu-1"
    /**
     * The card's UID; the MF embeds it, and both cryptograms are hashed over it.
     */
    private val vuid = HexCodec.hexToBytes("0102030405060708090A")
    /**
     * The MF is built as hex text: each variable part is preceded by its length in bytes, taken as
     * half its hex length, and the whole body is wrapped the same way before conversion to bytes.
     */
    private val mf = run {
        val aid = DeviceUtils.cardSelectCommand
        val body = "4F" + DeviceUtils.toHexByte(aid.length / 2) + aid + "4A0A" + HexCodec.toHex(vuid) + "4B0106"
        HexCodec.hexToBytes("88" + DeviceUtils.toHexByte(body.length / 2) + body)
    }
    /**
     * 32 bytes running 0x40 to 0x5F, so a correct IDF read is easy to tell apart.
     */
    private val idf = ByteArray(32) { (0x40 + it).toByte() }
    /**
     * Three linear records of 16 bytes each; record n, counted from 0, is filled with the byte n.
     */
    private val card = VirtualCard(
        vid, null, null, "00000000000000", BinaryFile(mf),
        LinearRecordFile(List(3) { n -> ByteArray(16) { n.toByte() } }),
        BinaryFile(idf), ValueRecordFile(byteArrayOf(0, 0, 1, 0)), "token", 1
    )

    private class TestCrypto : VirtualCipurseCryptoWorker {
        // calcCP hashes vUID then tR, and calcCT hashes pR then vUID; the order matters for the
        // expected values in the test.
        override fun calcCP(vid: String, vUID: ByteArray, tR: ByteArray) = sha256(vUID + tR)
        override fun calcCT(vid: String, vUID: ByteArray, pR: ByteArray) = sha256(pR + vUID)
    }

    private lateinit var apdu: VirtualCipurseAPDUWorker

    @Before
    fun setUp() {
        // App keeps this state in statics that outlive a single test, so each value is reset
        // before the worker is built.
        App.cardCheckRequired = true
        App.lastCardState = 0
        App.serviceSelected = false
        App.registeredVids.clear()
        App.currentActivity = null
        val cardWorker = VirtualCipurseCardWorkerImpl()
        // The card is put in App's cache before selectCard, so selecting it finds the card.
        App.putVirtualCard(vid, card)
        cardWorker.selectCard(vid)
        // The availability check wants a status 200 from the backend within the last 48 hours.
        cardWorker.updateCardLastStatus(vid, 200)
        cardWorker.updateCardLastStatusTime(vid)
        // The APDU worker is given the prepared card worker and TestCrypto.
        apdu = VirtualCipurseAPDUWorkerImpl(cardWorker, TestCrypto())
    }

    @Test
    fun selectAuthenticateAndReadTheIdf() {
        val aid = HexCodec.hexToBytes(DeviceUtils.cardSelectCommand)
        // The select command is the prefix, one byte with the AID length, then the AID itself.
        val selectAid = VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX + byteArrayOf(aid.size.toByte()) + aid
        assertArrayEquals(ok, apdu.processAPDU(selectAid, 0))
        // Nothing is read before the mutual authentication.
        assertArrayEquals(VirtualCipurseStatusWord.ERROR, apdu.processAPDU(VirtualCipurseAPDUConst.READ_IDF, 0))

        // Selecting the MF returns the MF bytes built above, followed by the success word.
        assertArrayEquals(mf + ok, apdu.processAPDU(VirtualCipurseAPDUConst.SELECT_MF, 0))

        val tR = ByteArray(22) { it.toByte() }
        // The challenge carries 22 bytes of tR.
        val challenge = apdu.processAPDU(VirtualCipurseAPDUConst.CHALLENGE_PREFIX + tR, 0)
        assertArrayEquals(sha256(vuid + tR), challenge.copyOfRange(0, 32))
        // The response is 56 bytes: 32 of calcCP over vuid and tR, the card's 22-byte pR at 32 to
        // 53, and the status word at 54 and 55.
        assertArrayEquals(ok, challenge.copyOfRange(54, 56))
        val pR = challenge.copyOfRange(32, 54)
        // A 32-byte zero response is refused, while the hash of pR followed by vuid, which calcCT
        // would produce, is accepted.
        assertArrayEquals(VirtualCipurseStatusWord.ERROR, apdu.processAPDU(VirtualCipurseAPDUConst.AUTH_PREFIX + ByteArray(32), 0))
        assertArrayEquals(ok, apdu.processAPDU(VirtualCipurseAPDUConst.AUTH_PREFIX + sha256(pR + vuid), 0))

        assertArrayEquals(idf + ok, apdu.processAPDU(VirtualCipurseAPDUConst.READ_IDF, 0))
        val readRecord2 = VirtualCipurseAPDUConst.READ_LF_PREFIX + byteArrayOf(2) + VirtualCipurseAPDUConst.READ_IMAGE_POSTFIX
        // Record number 2 returns the record filled with 1, so record numbers count from 1.
        assertArrayEquals(ByteArray(16) { 1 } + ok, apdu.processAPDU(readRecord2, 0))
        val readRecord9 = VirtualCipurseAPDUConst.READ_LF_PREFIX + byteArrayOf(9) + VirtualCipurseAPDUConst.READ_IMAGE_POSTFIX
        // The card has only three records, so record 9 is not found.
        assertArrayEquals(VirtualCipurseStatusWord.RECORD_NOT_FOUND, apdu.processAPDU(readRecord9, 0))
    }

    @Test
    fun anUnknownAidIsRefused() {
        // Any AID other than cardSelectCommand's is refused.
        val selectOther = VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX + HexCodec.hexToBytes("07A0000000031010")
        assertArrayEquals(VirtualCipurseStatusWord.ERROR, apdu.processAPDU(selectOther, 0))
    }

    @Test
    fun aCommandShorterThanItsHeaderIsRefused() {
        // A three-byte command is shorter than its header and gets ERROR.
        assertArrayEquals(VirtualCipurseStatusWord.ERROR, apdu.processAPDU(byteArrayOf(0x00, 0x84.toByte(), 0x00), 0))
    }

    private companion object {
        /**
         * Used both by TestCrypto and by the expected values, so the two sides hash the same way.
         */
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    }
}
