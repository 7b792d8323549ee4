package ru.cyvezo.transport.virtualcard

/**
 * Command APDUs (ISO/IEC 7816-4 as CIPURSE uses it) that the APDU workers recognise by prefix or
 * as a whole. CLA 00 is a plain command, CLA 04 a CIPURSE secure-messaging command whose first data
 * byte is the SMI (secure messaging indicator, 00 = plain command and plain response), so the data
 * of those commands starts at offset 6.
 * Files of the card application: MF 3F00, image records 5F01 (SFI 1), IDF 5F02 (SFI 2), VRF 5F03
 * (SFI 3).
 */
object VirtualCipurseAPDUConst {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** SELECT by DF name (AID): CLA INS P1 P2; Lc and the AID follow. */
    @JvmField val SELECT_SERVICE_PREFIX = bytes(0x00, 0xA4, 0x04, 0x00)

    /** SELECT by file identifier: CLA INS P1 P2 Lc=2; the FID follows. */
    @JvmField val SELECT_FILE_PREFIX = bytes(0x00, 0xA4, 0x00, 0x00, 0x02)

    /** SELECT of the master file 3F00. */
    @JvmField val SELECT_MF = bytes(0x00, 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00)

    /** FID of the ID-info file of the PACS (access control) application. */
    @JvmField val FID_ID_INFO = bytes(0x5F, 0x04)

    /** READ BINARY (B0) / READ RECORD (B2), secure-messaging CLA 04 and plain CLA 00. */
    @JvmField val READ_BF_PREFIX = bytes(0x04, 0xB0)
    @JvmField val READ_BF_PREFIX_00 = bytes(0x00, 0xB0)
    @JvmField val READ_LF_PREFIX = bytes(0x04, 0xB2)
    @JvmField val READ_LF_PREFIX_00 = bytes(0x00, 0xB2)

    /** UPDATE BINARY (D6) / UPDATE RECORD (DC) with secure-messaging CLA 04. */
    @JvmField val UPDATE_BF_PREFIX = bytes(0x04, 0xD6)
    @JvmField val UPDATE_LF_PREFIX = bytes(0x04, 0xDC)

    /** READ BINARY of the IDF by SFI 2 from offset 0: P1=82 P2=00 Lc=1 SMI=00 Le=00. */
    @JvmField val READ_IDF = bytes(0x04, 0xB0, 0x82, 0x00, 0x01, 0x00, 0x00)

    /** READ RECORD 1 of the VRF by SFI 3: P1=01 P2=1C Lc=1 SMI=00 Le=00. */
    @JvmField val READ_VRF = bytes(0x04, 0xB2, 0x01, 0x1C, 0x01, 0x00, 0x00)

    /** READ RECORD of the image file from offset 3 on (P1 is the record number): P2=0C (SFI 1) Lc=1 SMI=00 Le=00. */
    @JvmField val READ_IMAGE_POSTFIX = bytes(0x0C, 0x01, 0x00, 0x00)

    /** UPDATE BINARY of the IDF by SFI 2 from offset 0 with 32 data bytes: P1=82 P2=00 Lc=21 SMI=00; the data follows. */
    @JvmField val UPDATE_IDF_PREFIX = bytes(0x04, 0xD6, 0x82, 0x00, 0x21, 0x00)

    /** UPDATE RECORD of the image file, bytes 3 to 5 (P1 is the record number): P2=0C Lc=11 SMI=00; a 16-byte record follows. */
    @JvmField val UPDATE_IMAGE_POSTFIX = bytes(0x0C, 0x11, 0x00)

    /** GET CHALLENGE (84) carrying the terminal's 22-byte random: Lc=16; the random follows. */
    @JvmField val CHALLENGE_PREFIX = bytes(0x00, 0x84, 0x00, 0x00, 0x16)

    /** MUTUAL AUTHENTICATE (82) carrying the terminal's 32-byte cryptogram: Lc=20; the cryptogram follows. */
    @JvmField val AUTH_PREFIX = bytes(0x00, 0x82, 0x00, 0x00, 0x20)

    /** CIPURSE PERFORM TRANSACTION (80 7E): the terminal ends the session and commits. */
    @JvmField val FINISH_PREFIX = bytes(0x80, 0x7E, 0x00, 0x00, 0x00)
}
