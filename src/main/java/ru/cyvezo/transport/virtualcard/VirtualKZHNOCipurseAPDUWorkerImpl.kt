/*
 * Emulates a card answering APDUs: processAPDU sends select commands to select and read-record
 * commands to readFile, and answers everything else with an error status. select keeps the state
 * shared with readFile: the chosen card mCard, the JSON record data mExtra loaded on the service
 * select, and lastSelectFileFID. The expected order is master-file select (which runs
 * checkCardAvailable), service select, an optional file select, then reads. A read before a
 * successful service select hits the null mExtra and returns ERROR. Card state changes are
 * reported through PushBridge using the CARD_ codes.
 */
package ru.cyvezo.transport.virtualcard

import app.settings.DeviceUtils
import app.settings.HexCodec
import app.di.PushBridge
import ru.cyvezo.transport.App
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class VirtualKZHNOCipurseAPDUWorkerImpl(private val cardWorker: VirtualCipurseCardWorker, private val cryptoWorker: VirtualCipurseCryptoWorker): VirtualCipurseAPDUWorker {
    private var mCard: VirtualCard? = null
    private var mVUID: ByteArray? = null
    private var mTR: ByteArray? = null
    private var mPR: ByteArray? = null

    /**
     * Holds a JSON object whose "01" array lists hex-encoded records; readFile serves them by
     * record number.
     */
    private var mExtra: String? = null
    private var lastSelectFileFID: ByteArray? = null

    /**
     * State codes passed to PushBridge; App.lastCardState is compared against 3 and 0 in select.
     */
    val CARD_SUCCESS = 3
    val CARD_WRITE = 2
    val CARD_READ = 1
    val CARD_DISABLE = -1
    val CARD_ERROR = -2
    val CARD_WAIT = 0

    val file7F01_FID = byteArrayOf(0x7F, 0x01)
    val file7F02_FID = byteArrayOf(0x7F, 0x02)
    val file7F03_FID = byteArrayOf(0x7F, 0x03)
    val file7F0D_FID = byteArrayOf(0x7F, 0x0D)
    /**
     * Compared against every byte after index 2 of a read command, so only reads exactly five
     * bytes long can match.
     */
    val READ_7F01_SFI_POSTFIX = byteArrayOf(0x0C.toByte(), 0xE4.toByte())
    val READ_7F01_FID_POSTFIX = byteArrayOf(0x04, 0xE4.toByte())

    /**
     * Returns true at once when App.cardCheckRequired is false. Otherwise the card must be
     * non-null, not registered per App.isRegistered, and must have a status time within the
     * 48-hour window, a last status of 200, full data present and a non-expired date. Any
     * exception yields false.
     */
    private fun checkCardAvailable(vcard: VirtualCard?): Boolean {
        return try {
            if (!App.cardCheckRequired) {
                DeviceUtils.logger.log("APDU_CHECK", "NOT REQUIRED")
                true
            } else {
                DeviceUtils.logger.log("APDU_CHECK", "REQUIRED")
                if (vcard != null) {
                    try {
                        DeviceUtils.logger.log("PAY SHORT", "Start add replace")
                        // Refreshing the shortcut is a side effect of the check; its result does
                        // not change the answer.
                        val cardVi = cardWorker.getCardVisualInfo(vcard.vid)
                        VirtualCardShortcutHelper.addWithReplaceToShortcuts(
                                VirtualCardShortcutInfo(
                                        vcard.vid,
                                        cardWorker.getCardNumber(vcard.vid),
                                        cardVi.color,
                                        cardVi.name,
                                        cardWorker.getCardColor(vcard.vid)?.default
                                )
                        )
                        DeviceUtils.logger.log("PAY SHORT", "finish add replace")
                    } catch (e: Exception) {
                        // Shortcut update failures do not affect the card check
                    }

                    if (!App.isRegistered(vcard.vid)) {
                        val lastStatusTs = cardWorker.getCardLastStatusTime(vcard.vid)

                        // Truncate the last status time to the start of its day
                        val lastStatusDate = Calendar.getInstance().apply {
                            timeInMillis = lastStatusTs
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }

                        val now = System.currentTimeMillis()

                        // Because the status time is truncated to midnight, a status from 23:00
                        // stays valid for only 25 more hours. Math.abs also rejects times more
                        // than 48 hours in the future.
                        val diffMillis = Math.abs(now - lastStatusDate.timeInMillis)

                        // The card status must be no older than 48 hours
                        if (diffMillis >= TimeUnit.HOURS.toMillis(48)) {
                            false
                        } else {
                            if (cardWorker.getCardLastStatus(vcard.vid) != 200) {
                                false
                            } else {
                                if (!cardWorker.cardFullDataPresent(vcard)) {
                                    false
                                } else {
                                    if (cardWorker.cardExpDateValid(vcard.expDate) == VirtualCardExpDateStatus.EXPIRED) {
                                        false
                                    } else {
                                        true
                                    }
                                }
                            }
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * take(2) on a shorter array yields fewer bytes, which cannot match a two-byte prefix, so no
     * exception is thrown.
     */
    private fun isReadFileCmd(bytes: ByteArray): Boolean {
        return bytes.take(2).toByteArray().contentEquals(
                VirtualCipurseAPDUConst.READ_LF_PREFIX) || bytes.take(2).toByteArray().contentEquals(
                VirtualCipurseAPDUConst.READ_LF_PREFIX_00)
    }

    /**
     * Any one of the three prefixes is enough, so a command matching only the 4-byte service
     * prefix can still reach select.
     */
    private fun isSelectCmd(bytes: ByteArray): Boolean {
        return bytes.take(4).toByteArray().contentEquals(
                VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX) || bytes.take(7).toByteArray().contentEquals(
                VirtualCipurseAPDUConst.SELECT_MF) || bytes.take(5).toByteArray().contentEquals(
                VirtualCipurseAPDUConst.SELECT_FILE_PREFIX)
    }

    private fun readFile(bytes: ByteArray): ByteArray {
        PushBridge.changeCardStateNow(CARD_READ)
        try {
            // Only file 7F01 can be read: by SFI, or by FID after it was selected
            if (!bytes.copyOfRange(3, bytes.size).contentEquals(READ_7F01_SFI_POSTFIX)) {
                // After the SFI form fails, the FID form is accepted only if the most recent
                // select chose file 7F01.
                if (!bytes.copyOfRange(3, bytes.size).contentEquals(READ_7F01_FID_POSTFIX)) {
                    return VirtualCipurseStatusWord.SECURE_ERROR
                }
                if (lastSelectFileFID?.contentEquals(file7F01_FID) != true) {
                    return VirtualCipurseStatusWord.SECURE_ERROR
                }
            }
            val jsonArr = JSONObject(mExtra!!).getJSONArray("01")
            // Byte minus Int gives an Int, so record 1 maps to index 0. Record 0, or a byte above
            // 0x7F (negative as Byte), gives a negative index; getString then throws and the read
            // returns RECORD_NOT_FOUND.
            val selectedIdx = bytes[2] - 1
            return try {
                val jsonRecord = jsonArr.getString(selectedIdx)
                successData(HexCodec.hexToBytes(jsonRecord))
            } catch (e: Exception) {
                // An invalid record number yields RECORD_NOT_FOUND
                VirtualCipurseStatusWord.RECORD_NOT_FOUND
            }
        } catch (e: Exception) {
            // Covers a null or malformed mExtra and a missing "01" array.
            PushBridge.changeCardState(CARD_ERROR, 2000)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    private fun select(bytes: ByteArray): ByteArray {
        // Every select, including a failed one, drops the earlier file choice. Reads do not clear
        // it, so several reads can follow one file select.
        lastSelectFileFID = null
        // Force a new card check when the card state is 3 or not positive
        val cardState = App.lastCardState
        if (cardState == 3 || cardState <= 0) {
            App.cardCheckRequired = true
        }
        PushBridge.changeCardState(CARD_READ, 2000)
        try {
            // A command shorter than 7 bytes that passed isSelectCmd throws here and ends in the
            // outer catch with ERROR.
            if (bytes.slice(0..6).toByteArray().contentEquals(VirtualCipurseAPDUConst.SELECT_MF)) {

                // The master-file select is refused while the main screen is ready or the screen
                // is locked or off.
                if (PushBridge.isMainScreenReady() || DeviceUtils.isScreenLockedOrOff()) {
                    PushBridge.changeCardStateNow(CARD_ERROR)
                    return VirtualCipurseStatusWord.ERROR

                } else {
                    DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT MF")

                    mCard = cardWorker.getSelectedCard()
                    return if (checkCardAvailable(mCard)) {
                        // Later master-file selects skip the full check until a select sees a card
                        // state of 3 or below 1 and sets the flag again.
                        App.cardCheckRequired = false
                        VirtualCipurseStatusWord.SUCCESS
                    } else {
                        PushBridge.changeCardState(CARD_ERROR, 2000)
                        VirtualCipurseStatusWord.ERROR
                    }
                }
            } else {
                val serviceAid = HexCodec.hexToBytes("FACD000357FF536F63494401")
                // The match is exact: prefix, one length byte, then the AID. A trailing byte after
                // the AID makes the command fall through to the branches below.
                if (bytes.contentEquals(VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX + HexCodec.hexToBytes(DeviceUtils.toHexByte(serviceAid.size)) + serviceAid)) {
                    DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT SERVICE")
                    PushBridge(0).loadSelectedCardId()
                    // The !! throws if there is no perso extra, and the catch below turns that
                    // into ERROR.
                    DeviceUtils.logger.log("EXTRA", cardWorker.getSelectedCardPersoExtra()!!)
                    DeviceUtils.logger.log("EXTRA", JSONObject(cardWorker.getSelectedCardPersoExtra()!!).toString())
                    mExtra = try {
                        JSONObject(cardWorker.getSelectedCardPersoExtra()!!).getString("FACD000357FF536F63494401")
                    } catch (e: Exception) {
                        null
                    }
                    // A missing key or an empty value leaves mCard unchanged and returns ERROR.
                    if ((mExtra ?: "").length > 0) {
                        mCard = cardWorker.getSelectedCard()
                        return VirtualCipurseStatusWord.SUCCESS
                    } else {
                        return VirtualCipurseStatusWord.ERROR
                    }
                } else if (bytes.slice(0..4).toByteArray().contentEquals(VirtualCipurseAPDUConst.SELECT_FILE_PREFIX)) {
                    // The FID is read from bytes 5 and 6. Four files can be selected, but readFile
                    // serves only 7F01.
                    lastSelectFileFID = bytes.slice(5..6).toByteArray()
                    return if (lastSelectFileFID?.contentEquals(file7F01_FID) ?: false
                            || lastSelectFileFID?.contentEquals(file7F02_FID) ?: false
                            || lastSelectFileFID?.contentEquals(file7F03_FID) ?: false
                            || lastSelectFileFID?.contentEquals(file7F0D_FID) ?: false
                    ) {
                        VirtualCipurseStatusWord.SUCCESS
                    } else {
                        lastSelectFileFID = null
                        PushBridge.changeCardState(CARD_ERROR, 2000)
                        VirtualCipurseStatusWord.ERROR
                    }
                } else {
                    DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT UNKNOWN")
                    PushBridge.changeCardState(CARD_ERROR, 2000)
                    return VirtualCipurseStatusWord.ERROR
                }
            }
        } catch (e: Exception) {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT EXCEPTION")
            PushBridge.changeCardState(CARD_ERROR, 2000)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    /**
     * Appends the success status word after the record bytes.
     */
    private fun successData(data: ByteArray): ByteArray {
        return data + VirtualCipurseStatusWord.SUCCESS
    }

    override fun getVUID(): ByteArray {
        // Always answers with the ERROR status bytes instead of a UID.
        return VirtualCipurseStatusWord.ERROR
    }

    override fun processAPDU(apdu: ByteArray, phase: Int): ByteArray {
        return if (isSelectCmd(apdu)) {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT")
            select(apdu)
        } else if (isReadFileCmd(apdu)) {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS READ")
            readFile(apdu)
        } else {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS UNKNOWN")
            // Any other command, such as an authentication command, gets ERROR and sets the error
            // state.
            PushBridge.changeCardState(CARD_ERROR, 2000)
            VirtualCipurseStatusWord.ERROR
        }
    }
}
