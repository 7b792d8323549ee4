/*
 * Emulates a card by answering each command APDU given to processAPDU. The command is sorted by
 * its leading bytes and sent to a select, read, update, challenge, auth or finish handler, which
 * returns response data followed by a status word. The handlers share mutable session state: the
 * current card, its VUID taken from the MF data, the two 22-byte randoms, and flags for
 * authentication, pending update, ID-info selection and a separate mode entered by selecting the
 * virtual card code. The usual order is SELECT service, SELECT MF (which runs the availability
 * checks and sets the VUID), challenge, auth, then reads or updates and finish; outside pacsMode,
 * reads and updates fail until auth succeeds. Each handler reports progress through
 * PushBridge.changeCardStateNow, and most failures, thrown exceptions included, become the ERROR
 * status word.
 */
package ru.cyvezo.transport.virtualcard

import app.settings.DeviceUtils
import app.settings.HexCodec

import java.security.SecureRandom
import java.util.Arrays
import java.util.Calendar
import java.util.concurrent.TimeUnit

import app.di.PushBridge
import ru.cyvezo.transport.App

class VirtualCipurseAPDUWorkerImpl(
    private val cardWorker: VirtualCipurseCardWorker,
    private val cryptoWorker: VirtualCipurseCryptoWorker
) : VirtualCipurseAPDUWorker
{
    // Card state codes passed to PushBridge.changeCardStateNow.
    val CARD_WAIT = 0
    val CARD_READ = 1
    val CARD_WRITE = 2
    val CARD_SUCCESS = 3
    val CARD_ERROR = -2
    val CARD_DISABLE = -1

    // Card the session answers for. initCard loads it and updateFile replaces it after each write;
    // while it is null, every handler that dereferences it throws and answers ERROR.
    private var mCard: VirtualCard? = null
    // Set only by a successful SELECT MF and read by challenge, auth and generateIdInfo, so those
    // fail with ERROR before the first successful SELECT MF.
    private var mVUID: ByteArray? = null
    private var mTR: ByteArray? = null
    // Fresh 22 random bytes from the latest challenge; auth verifies against this value, so an
    // auth sent before any challenge hits the null check and answers ERROR.
    private var mPR: ByteArray? = null
    // Set only by a matching auth and cleared only by SELECT service; a failed auth leaves an
    // earlier success in place.
    private var authStageComplete = false
    // Set by updateFile and cleared by finish and by every select that is not SELECT MF; while
    // set, reading the VRF file does not raise App.pendingUpdate.
    private var cardUpdate = false
    private var idInfoSelected = false
    private var pacsMode = false

    init
    {
        DeviceUtils.logger.log("CARDINIT", "INIt VirtualCipurseAPDUWorker")
    }

    // Compares bytes 5 to 36 (32 bytes) of the command with calcCT over the card vid, VUID and the
    // latest mPR. An APDU shorter than 37 bytes makes copyOfRange throw, and in pacsMode the
    // command is refused outright; both paths answer ERROR.
    private fun auth(bytes: ByteArray): ByteArray
    {
        try
        {
            if (pacsMode) throw Exception()
            val tKT = bytes.copyOfRange(5, 37)
            val fCT = cryptoWorker.calcCT(mCard!!.vid, mVUID!!, mPR!!)
            if (Arrays.equals(tKT, fCT))
            {
                authStageComplete = true
                return VirtualCipurseStatusWord.SUCCESS
            }
            else
            {
                PushBridge.changeCardStateNow(CARD_ERROR)
                return VirtualCipurseStatusWord.ERROR
            }
        }
        catch (e: Exception)
        {
            PushBridge.changeCardStateNow(CARD_ERROR)
        }
        return VirtualCipurseStatusWord.ERROR
    }

    // Stores bytes 5 to 26 (22 bytes) as mTR, computes calcCP from vid, VUID and mTR, then draws a
    // new 22-byte mPR. The response is the calcCP result, then mPR, then SUCCESS. Each challenge
    // replaces mPR, so only the latest challenge can be answered by auth.
    private fun challenge(bytes: ByteArray): ByteArray
    {
        try
        {
            if (pacsMode) throw Exception()
            mTR = bytes.copyOfRange(5, 27)
            DeviceUtils.logger.log("HCE_CHALLENGE", "VID = ${mCard!!.vid}, VUID = ${mVUID?.let { HexCodec.toHex(it) }}, TR = ${mTR?.let { HexCodec.toHex(it) }}")
            val berTlv = cryptoWorker.calcCP(mCard!!.vid, mVUID!!, mTR!!)
            val mPRTmp = ByteArray(22)
            SecureRandom().nextBytes(mPRTmp)
            mPR = mPRTmp
            return successData(berTlv + mPRTmp)
        }
        catch (e: Exception)
        {
            PushBridge.changeCardStateNow(CARD_ERROR)
        }
        return VirtualCipurseStatusWord.ERROR
    }

    // When App.cardCheckRequired is false the card is accepted at once. Otherwise a null card is
    // refused, the shortcut is refreshed with any error ignored, and the card is then refused if
    // its vid is registered, its last status time is 48 hours or more away, its last status is not
    // 200, its data is incomplete or its expiry date is EXPIRED. Any exception also yields false.
    private fun checkCardAvailable(card: VirtualCard?): Boolean
    {
        try
        {
            if (App.cardCheckRequired)
            {
                DeviceUtils.logger.log("APDU_CHECK", "REQUIRED")
                if (card != null)
                {
                    try
                    {
                        DeviceUtils.logger.log("PAY SHORT", "Start add replace")
                        val info = cardWorker.getCardVisualInfo(card.vid)
                        VirtualCardShortcutHelper.addWithReplaceToShortcuts(
                            VirtualCardShortcutInfo(
                                card.vid,
                                cardWorker.getCardNumber(card.vid),
                                info.color,
                                info.name,
                                cardWorker.getCardColor(card.vid)?.default
                            )
                        )
                        DeviceUtils.logger.log("PAY SHORT", "finish add replace")

                    }
                    catch (e: Exception)
                    {
                    }
                    // A card whose vid is registered for a background update is refused without
                    // further checks.
                    if (App.isRegistered(card.vid))
                    {
                        return false
                    }
                    // The last status time is cut back to local midnight of its day, so the
                    // 48-hour window starts there. For example, a status at 23:00 on day 1 counts
                    // from 00:00 on day 1, and the card is refused from 00:00 on day 3, only 25
                    // hours later. Math.abs also refuses times 48 hours or more in the future.
                    val lastCheckStatusTime = cardWorker.getCardLastStatusTime(card.vid)
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = lastCheckStatusTime
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    if (Math.abs(System.currentTimeMillis() - calendar.timeInMillis) >= TimeUnit.HOURS.toMillis(48))
                    {
                        return false
                    }
                    if (cardWorker.getCardLastStatus(card.vid) != 200)
                    {
                        return false
                    }
                    if (!cardWorker.cardFullDataPresent(card))
                    {
                        return false
                    }
                    if (cardWorker.cardExpDateValid(card.expDate) == VirtualCardExpDateStatus.EXPIRED)
                    {
                        return false
                    }
                    else return true
                }
                else
                {
                    return false
                }
            }
            else
            {
                DeviceUtils.logger.log("APDU_CHECK", "NOT REQUIRED")
                return true
            }
        }
        catch (e: Exception)
        {
            return false
        }
    }

    // Ends a session: reports success, clears cardUpdate and raises App.pendingUpdate. It does not
    // look at authStageComplete or pacsMode.
    private fun finish(): ByteArray
    {
        PushBridge.changeCardStateNow(CARD_SUCCESS)
        cardUpdate = false
        try
        {
            App.pendingUpdate = true
        }
        catch (ignored: Exception)
        {
        }
        return VirtualCipurseStatusWord.SUCCESS
    }

    // Builds 16 bytes: eight 0xFF, then VUID byte 0, one 0xFF, then VUID bytes 1 to 6. mVUID must
    // hold at least 7 bytes; a null or shorter value throws, and readFile turns that into ERROR.
    private fun generateIdInfo(): ByteArray
    {
        return byteArrayOf(
            0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(),
            mVUID!![0], 0xff.toByte(), mVUID!![1], mVUID!![2], mVUID!![3], mVUID!![4], mVUID!![5], mVUID!![6])
    }

    /**
     * Extracts the VUID: the value of tag 4A inside the value of tag 88 of the MF (3F00) data.
     */
    private fun getVUIDFromMF(file3F00: BinaryFile): ByteArray
    {
        val f3F00 = file3F00.data
        val _88 = HexCodec.hexToBytes("88")
        val _10 = DeviceUtils.findTlvValue(_88, f3F00)
        val _4A = HexCodec.hexToBytes("4A")
        val _8A10 = DeviceUtils.findTlvValue(_4A, _10)
        return _8A10
    }

    // Reloads the selected card when none is cached or cardWorker reports the selected-card value
    // invalid; otherwise it keeps mCard, including a copy replaced by updateFile.
    private fun initCard()
    {
        if (mCard == null || !cardWorker.checkSelectedCardValueValid())
        {
            mCard = cardWorker.getSelectedCard()
        }
        else
        {
            DeviceUtils.logger.log("CARDINIT", "USE  CURRENT mCARD")
        }
    }

    // These three checks compare the first 5 bytes with a fixed prefix; an array shorter than 5
    // bytes is never matched.
    private fun isAuthCmd(bytes: ByteArray): Boolean
    {
        return bytes.size >= 5 && Arrays.equals(bytes.copyOfRange(0, 5), VirtualCipurseAPDUConst.AUTH_PREFIX)
    }

    private fun isChallengeCmd(bytes: ByteArray): Boolean
    {
        return bytes.size >= 5 && Arrays.equals(bytes.copyOfRange(0, 5), VirtualCipurseAPDUConst.CHALLENGE_PREFIX)
    }

    private fun isFinishCmd(bytes: ByteArray): Boolean
    {
        return bytes.size >= 5 && Arrays.equals(bytes.copyOfRange(0, 5), VirtualCipurseAPDUConst.FINISH_PREFIX)
    }

    // Matches on the first two bytes only, so the rest of the command is parsed by readFile.
    private fun isReadFileCmd(bytes: ByteArray): Boolean
    {
        return bytes.size >= 2 && (Arrays.equals(bytes.copyOfRange(0, 2), VirtualCipurseAPDUConst.READ_LF_PREFIX)
                || Arrays.equals(bytes.copyOfRange(0, 2), VirtualCipurseAPDUConst.READ_BF_PREFIX)
                || Arrays.equals(bytes.copyOfRange(0, 2), VirtualCipurseAPDUConst.READ_BF_PREFIX_00))
    }

    // The prefixes are compared at 4, 7 and 5 bytes in that order. copyOfRange throws once a range
    // passes the array end, and the catch returns false, so a 5- or 6-byte array that misses the
    // 4-byte prefix returns false before the 5-byte prefix is compared.
    private fun isSelectCmd(bytes: ByteArray): Boolean
    {
        try
        {
            return (Arrays.equals(bytes.copyOfRange(0, 4), VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX)
                    || Arrays.equals(bytes.copyOfRange(0, 7), VirtualCipurseAPDUConst.SELECT_MF)
                    || Arrays.equals(bytes.copyOfRange(0, 5), VirtualCipurseAPDUConst.SELECT_FILE_PREFIX))
        }
        catch (e1: Exception)
        {
            return false
        }
    }

    private fun isUpdateFileCmd(bytes: ByteArray): Boolean
    {
        return bytes.size >= 2 && (Arrays.equals(bytes.copyOfRange(0, 2), VirtualCipurseAPDUConst.UPDATE_LF_PREFIX)
                || Arrays.equals(bytes.copyOfRange(0, 2), VirtualCipurseAPDUConst.UPDATE_BF_PREFIX))
    }

    // CARD_READ is reported before any check, then replaced by CARD_ERROR on failure. In pacsMode
    // only READ_BF_PREFIX_00 after an ID-info select is served. Otherwise auth must be complete,
    // and the command must equal READ_IDF (file 5F02) or READ_VRF (file 5F03) exactly, or end with
    // the image postfix after byte 2.
    private fun readFile(bytes: ByteArray): ByteArray
    {
        PushBridge.changeCardStateNow(CARD_READ)
        try
        {
            if (pacsMode)
            {
                if (Arrays.equals(bytes.copyOfRange(0, 2), VirtualCipurseAPDUConst.READ_BF_PREFIX_00) && idInfoSelected)
                {
                    return successData(generateIdInfo())
                }
                else
                {
                    PushBridge.changeCardStateNow(CARD_ERROR)
                    return VirtualCipurseStatusWord.ERROR
                }
            }
            else
            {
                if (!authStageComplete)
                {
                    throw Exception()
                }
                if (Arrays.equals(bytes, VirtualCipurseAPDUConst.READ_IDF))
                {
                    return successData(mCard!!.file5F02!!.data)
                }
                if (Arrays.equals(bytes, VirtualCipurseAPDUConst.READ_VRF))
                {
                    if (!cardUpdate)
                    {
                        try
                        {
                            App.pendingUpdate = true
                        }
                        catch (ignored: Exception)
                        {
                        }
                    }
                    return successData(mCard!!.file5F03!!.data)
                }
                // A command shorter than 3 bytes makes copyOfRange throw here, which answers
                // ERROR.
                if (Arrays.equals(bytes.copyOfRange(3, bytes.size), VirtualCipurseAPDUConst.READ_IMAGE_POSTFIX))
                {
                    // Byte 2 is a 1-based record number and Byte minus Byte is an Int. For
                    // example, 0x02 selects record index 1. 0x00 gives -1, and bytes of 0x80 or
                    // more are negative as Kotlin Bytes, so both answer RECORD_NOT_FOUND without
                    // reporting CARD_ERROR.
                    val imageIndex = bytes[2] - (0x01).toByte()
                    if (imageIndex >= 0 && mCard!!.file5F01!!.records.size > imageIndex)
                    {
                        return successData(mCard!!.file5F01!!.records[imageIndex])
                    }
                    else
                    {
                        return VirtualCipurseStatusWord.RECORD_NOT_FOUND
                    }
                }
                PushBridge.changeCardStateNow(CARD_ERROR)
                return VirtualCipurseStatusWord.ERROR
            }
        }
        catch (e: Exception)
        {
            PushBridge.changeCardStateNow(CARD_ERROR)
        }
        return VirtualCipurseStatusWord.ERROR
    }

    private fun select(bytes: ByteArray, source: Int): ByteArray
    {
        // A last card state of 3 (success), or of zero or less, forces the availability checks on the next
        // SELECT MF.
        if (App.lastCardState == 3 || App.lastCardState <= 0)
        {
            App.cardCheckRequired = true
        }
        PushBridge.changeCardStateNow(CARD_READ)
        try
        {
            // SELECT MF from source 1 is refused until a service select has set
            // App.serviceSelected. It is also refused while isMainScreenReady or the screen is
            // locked or off. It then loads the card and runs the availability checks.
            if (Arrays.equals(bytes.copyOfRange(0, 7), VirtualCipurseAPDUConst.SELECT_MF))
            {
                if (source == 1 && !App.serviceSelected)
                {
                    throw Exception()
                }

                if (PushBridge.isMainScreenReady() || DeviceUtils.isScreenLockedOrOff())
                {
                    PushBridge.changeCardStateNow(CARD_ERROR)
                    return VirtualCipurseStatusWord.ERROR
                }
                DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT MF")
                initCard()
                if (checkCardAvailable(mCard))
                {
                    mVUID = getVUIDFromMF(mCard!!.file3F00)
                    // Clearing the flag makes later SELECT MF commands skip the availability
                    // checks until the lastCardState test at the top of select sets it again.
                    App.cardCheckRequired = false
                    idInfoSelected = false
                    return successData(mCard!!.file3F00.data)
                }
                else
                {
                    PushBridge.changeCardStateNow(CARD_ERROR)
                    return VirtualCipurseStatusWord.ERROR
                }

            }
            else
            {
                // Cleared for every non-MF select, including the unknown ones answered with ERROR
                // below.
                cardUpdate = false
                val cardSelectCommand = HexCodec.hexToBytes(DeviceUtils.cardSelectCommand)
                // The command must equal exactly SELECT_SERVICE_PREFIX, then the length from
                // toHexByte, then the configured command bytes; trailing bytes make it fail.
                if (Arrays.equals(bytes,
                        VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX +
                                HexCodec.hexToBytes(DeviceUtils.toHexByte(cardSelectCommand.size)) +
                                cardSelectCommand
                    )
                )
                {
                    // Starts a fresh session: auth is cleared, the selected card id is reloaded
                    // before initCard, and pacsMode is turned off. mVUID, mTR and mPR keep their
                    // old values.
                    authStageComplete = false
                    DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT SERVICE")
                    DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT SERVICE GET CARD")
                    PushBridge(0).loadSelectedCardId()
                    initCard()
                    pacsMode = false
                    idInfoSelected = false
                    if (source == 1)
                    {
                        App.serviceSelected = true
                    }
                    return VirtualCipurseStatusWord.SUCCESS
                }
                val virtualCardCode = HexCodec.hexToBytes(DeviceUtils.getVirtualCardCode())
                if (Arrays.equals(bytes,
                        VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX +
                                HexCodec.hexToBytes(DeviceUtils.toHexByte(virtualCardCode.size)) +
                                virtualCardCode
                    )
                )
                {
                    // Built the same way from the virtual card code; it switches to pacsMode and
                    // leaves authStageComplete as it was.
                    pacsMode = true
                    idInfoSelected = false
                    return VirtualCipurseStatusWord.SUCCESS
                }
                else if (pacsMode && Arrays.equals(bytes.copyOfRange(0, 7), VirtualCipurseAPDUConst.SELECT_FILE_PREFIX + VirtualCipurseAPDUConst.FID_ID_INFO))
                {
                    idInfoSelected = true
                    return VirtualCipurseStatusWord.SUCCESS
                }
                else
                {
                    DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT UNKNOWN")
                    PushBridge.changeCardStateNow(CARD_ERROR)
                    return VirtualCipurseStatusWord.ERROR
                }
            }
        }
        catch (e: Exception)
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT EXCEPTION")
            PushBridge.changeCardStateNow(CARD_ERROR)
        }
        return VirtualCipurseStatusWord.ERROR
    }

    // Every data response is the payload followed by the SUCCESS status word.
    private fun successData(bytes: ByteArray): ByteArray
    {
        return bytes + VirtualCipurseStatusWord.SUCCESS
    }

    // Writes need non-pacs mode and completed auth. The vid is put on the updated-card list and
    // cardUpdate is set before the command kind is known, so an unrecognised update also marks the
    // card. The update-IDF case replaces file 5F02 with the bytes from offset 6 onward.
    private fun updateFile(bytes: ByteArray): ByteArray
    {
        try
        {
            if (pacsMode) throw Exception()
            if (!authStageComplete) throw Exception()
            cardWorker.putToUpdatedCardList(mCard!!.vid)
            PushBridge.changeCardStateNow(CARD_WRITE)
            cardUpdate = true
            if (Arrays.equals(bytes.copyOfRange(0, 6), VirtualCipurseAPDUConst.UPDATE_IDF_PREFIX))
            {
                DeviceUtils.logger.log("HCE_EMULATOR", "IS UPDATE IDF")
                val card = VirtualCard(
                    mCard!!.vid,
                    null,
                    null,
                    mCard!!.expDate,
                    mCard!!.file3F00,
                    mCard!!.file5F01,
                    BinaryFile(bytes.copyOfRange(6, bytes.size)),
                    mCard!!.file5F03,
                    mCard!!.token,
                    mCard!!.type
                )
                // Persists through cardWorker and then swaps mCard, so later reads in the same
                // session return the new data.
                cardWorker.updateCard(card)
                mCard = card
                return VirtualCipurseStatusWord.SUCCESS
            }
            else if (Arrays.equals(bytes.copyOfRange(3, 6), VirtualCipurseAPDUConst.UPDATE_IMAGE_POSTFIX))
            {
                DeviceUtils.logger.log("HCE_EMULATOR", "IS UPDATE IMAGE")
                val imageIndex = bytes[2] - (0x01).toByte()
                if (imageIndex >= 0 && mCard!!.file5F01!!.records.size > imageIndex)
                {
                    var i = 0
                    // i counts positions during map, and only the record whose position equals
                    // imageIndex is replaced.
                    val images = mCard!!.file5F01!!.records.map { if (i++ == imageIndex) bytes.copyOfRange(6, bytes.size) else it }
                    val card = VirtualCard(mCard!!.vid,
                        null,
                        null,
                        mCard!!.expDate,
                        mCard!!.file3F00,
                        LinearRecordFile(images),
                        mCard!!.file5F02,
                        mCard!!.file5F03,
                        mCard!!.token,
                        mCard!!.type)
                    cardWorker.updateCard(card)
                    mCard = card
                    return VirtualCipurseStatusWord.SUCCESS
                }
                else
                {
                    PushBridge.changeCardStateNow(CARD_ERROR)
                    return VirtualCipurseStatusWord.RECORD_NOT_FOUND
                }
            }
            else
            {
                DeviceUtils.logger.log("HCE_EMULATOR", "IS UPDATE UNKNOWN")
                PushBridge.changeCardStateNow(CARD_ERROR)
                return VirtualCipurseStatusWord.ERROR
            }
        }
        catch (e: Exception)
        {
            PushBridge.changeCardStateNow(CARD_ERROR)
        }
        return VirtualCipurseStatusWord.ERROR
    }

    // SELECT is handled first and is allowed from any source. For source 1, every other command is
    // refused until a service select succeeds. Read and update are matched on 2 bytes before the
    // 5-byte challenge, auth and finish prefixes, so a command matching both a read or update
    // prefix and one of those goes to read or update.
    override fun processAPDU(apdu: ByteArray, source: Int): ByteArray
    {
        if (isSelectCmd(apdu))
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS SELECT")
            return select(apdu, source)
        }
        else if (source == 1 && !App.serviceSelected)
        {
            PushBridge.changeCardStateNow(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
        else if (isReadFileCmd(apdu))
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS READ")
            return readFile(apdu)
        }
        else if (isUpdateFileCmd(apdu))
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS UPDATE")
            return updateFile(apdu)
        }
        else if (isChallengeCmd(apdu))
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS CHALLENGE")
            return challenge(apdu)
        }
        else if (isAuthCmd(apdu))
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS AUTH")
            return auth(apdu)
        }
        else if (isFinishCmd(apdu))
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS FINISH")
            return finish()
        }
        else
        {
            DeviceUtils.logger.log("HCE_EMULATOR", "IS UNKNOWN")
            PushBridge.changeCardStateNow(CARD_ERROR)
            return VirtualCipurseStatusWord.ERROR
        }
    }

    // Reads the VUID from a freshly fetched selected card, not the cached mVUID. On any failure it
    // returns the ERROR status word bytes in place of a VUID.
    override fun getVUID(): ByteArray
    {
        return try
        {
            getVUIDFromMF(cardWorker.getSelectedCard()!!.file3F00)
        }
        catch (e: Exception)
        {
            VirtualCipurseStatusWord.ERROR
        }
    }
}
