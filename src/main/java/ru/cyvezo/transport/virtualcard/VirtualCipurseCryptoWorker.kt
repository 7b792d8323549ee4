package ru.cyvezo.transport.virtualcard

/** The card-side cryptograms of the mutual authentication, with the card's PROCESSING key. */
interface VirtualCipurseCryptoWorker {
    /** The card cryptogram answered to GET CHALLENGE, over the VUID and the terminal random tR. */
    fun calcCP(vid: String, vUID: ByteArray, tR: ByteArray): ByteArray

    /** The terminal cryptogram expected in MUTUAL AUTHENTICATE, over the VUID and the card random pR. */
    fun calcCT(vid: String, vUID: ByteArray, pR: ByteArray): ByteArray
}
