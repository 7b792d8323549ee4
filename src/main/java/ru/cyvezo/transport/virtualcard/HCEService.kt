package ru.cyvezo.transport.virtualcard

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.di.PushBridge
import app.settings.DeviceUtils
import app.settings.HexCodec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.apduWorkerProvider

/**
 * The host card emulation entry: a validator's APDUs for the virtual card's AIDs
 * (res/xml/apduservice.xml) arrive here and are answered by the CIPURSE APDU worker for the
 * selected card (source 0: the NFC field). A service select also brings the pay screen up
 * (PushBridge.tryOpenScreen), so the user sees the card's state while the validator works.
 */
class HCEService : HostApduService() {

    /** The worker keeps the state of the card session (VUID, randoms, authentication) between commands. */
    private val apduWorker by lazy { (application as App).component.apduWorkerProvider.get() }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        val apdu = commandApdu ?: return VirtualCipurseStatusWord.ERROR
        DeviceUtils.logger.log("HCE_EMULATOR", "APDU ${HexCodec.toHex(apdu)}")
        if (apdu.size > 4 && apdu.copyOfRange(0, 4).contentEquals(VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX)) {
            PushBridge.tryOpenScreen(true)
        }
        return apduWorker.processAPDU(apdu, 0)
    }

    override fun onDeactivated(reason: Int) {
        // A new field session starts with no service selected.
        App.serviceSelected = false
        DeviceUtils.logger.log("HCE_EMULATOR", "deactivated $reason")
    }
}
