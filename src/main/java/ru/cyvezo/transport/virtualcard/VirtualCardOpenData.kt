package ru.cyvezo.transport.virtualcard

/**
 * The part of a card kept unencrypted beside it ("virtual-card-opendata-<vid hash>", Gson JSON),
 * so lists and widgets need no key store: the printed number, name and colour, expiry and the
 * card profile id (type).
 */
class VirtualCardOpenData(
    val number: String?,
    val visualInfo: VirtualCardVisualInfo?,
    val expDate: String?,
    val type: Int,
) {
    /** Open data of a card just issued: no number or expiry yet, visualSlot is its profile id. */
    constructor(visualInfo: VirtualCardVisualInfo?, visualSlot: Int) : this(null, visualInfo, null, visualSlot)
}
