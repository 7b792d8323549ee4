package ru.cyvezo.transport.virtualcard

/**
 * ISO/IEC 7816-4 status words (SW1 SW2) the emulated card answers with. A response with data is
 * the data followed by SUCCESS.
 */
object VirtualCipurseStatusWord {
    /** 90 00: normal processing. */
    @JvmField val SUCCESS = byteArrayOf(0x90.toByte(), 0x00)

    /** 6F 00: no precise diagnosis; every refusal without a more specific word. */
    @JvmField val ERROR = byteArrayOf(0x6F, 0x00)

    /** 6A 83: record not found (READ/UPDATE RECORD past the last record). */
    @JvmField val RECORD_NOT_FOUND = byteArrayOf(0x6A, 0x83.toByte())

    /** 69 82: security status not satisfied (a file read the current state does not allow). */
    @JvmField val SECURE_ERROR = byteArrayOf(0x69, 0x82.toByte())
}
