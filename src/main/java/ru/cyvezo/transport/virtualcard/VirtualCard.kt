package ru.cyvezo.transport.virtualcard

/**
 * One virtual CIPURSE card as the worker stores it: Gson turns it into JSON, encrypts that and
 * keeps it under the card's vid hash, so the property names are the stored JSON names.
 * file3F00 is the MF data, file5F01 the card image records, file5F02 the IDF and file5F03 the VRF.
 * number and visualInfo are only filled while the card is handed around; the worker stores them
 * in VirtualCardOpenData and saves the card with both null.
 */
class VirtualCard(
    val vid: String,
    val number: String? = null,
    val visualInfo: VirtualCardVisualInfo? = null,
    val expDate: String? = null,
    val file3F00: BinaryFile,
    val file5F01: LinearRecordFile? = null,
    val file5F02: BinaryFile? = null,
    val file5F03: ValueRecordFile? = null,
    val token: String? = null,
    val type: Int = 0,
) {
    /** A freshly initialised card: only the vid and the MF, the other files come with the first update. */
    constructor(vid: String, mf: BinaryFile) : this(vid, null, null, null, mf)
}
