package ru.cyvezo.transport.virtualcard

/** Answers the APDUs of a terminal (HCE, or the BLE session's APDU stage) for the selected virtual card. */
interface VirtualCipurseAPDUWorker {
    /** The response (data and status word) to [apdu]; source 1 is the BLE session, which must select the service first. */
    fun processAPDU(apdu: ByteArray, source: Int): ByteArray

    /** The selected card's VUID, or the error status word when there is none. */
    fun getVUID(): ByteArray
}
