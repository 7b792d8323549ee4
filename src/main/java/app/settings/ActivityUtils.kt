package app.settings

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Bundle

/**
 * NFC set-up of an activity as the screens change. Reader mode reports NFC-A and NFC-V tags to the
 * activity (which must be an NfcAdapter.ReaderCallback) with a presence check every 250 ms. Every
 * failure (no adapter, NFC off, activity not resumed) is ignored.
 */
object ActivityUtils {

    /** Before a screen that reads no card (the splash): reader mode is turned off. */
    @JvmStatic
    fun prepare(activity: Activity) {
        try {
            NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
        } catch (e: Exception) {
        }
    }

    /** After the NFC setting may have changed: reader mode is turned on again while NFC is on. */
    @JvmStatic
    fun refreshNfc(activity: Activity) {
        try {
            val callback = activity as? NfcAdapter.ReaderCallback ?: return
            if (!DeviceUtils.isNfcEnabled) return
            val options = Bundle()
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
            NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(
                activity,
                callback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_V,
                options
            )
        } catch (e: Exception) {
        }
    }
}
