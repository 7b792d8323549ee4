package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.settings.DeviceUtils
import app.settings.HexCodec
import ru.cyvezo.transport.App

/**
 * The host card emulation entry: a validator's APDUs for the virtual card's AIDs
 * (res/xml/apduservice.xml) arrive here. The CIPURSE answering (VirtualCipurseAPDUWorker) is not
 * in the build yet, so every command is answered "conditions of use not satisfied" (69 85) and
 * the validator sees no card.
 */
class HCEService : HostApduService() {

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        DeviceUtils.logger.log("HCE_EMULATOR", "APDU ${commandApdu?.let { HexCodec.toHex(it) }}")
        return NO_CARD
    }

    override fun onDeactivated(reason: Int) {
        // A new field session starts with no service selected.
        App.serviceSelected = false
        DeviceUtils.logger.log("HCE_EMULATOR", "deactivated $reason")
    }

    companion object {
        val NO_CARD = byteArrayOf(0x69.toByte(), 0x85.toByte())
    }
}
