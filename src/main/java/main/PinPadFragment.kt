package main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.settings.HexCodec
import app.settings.SecureSettings
import app.settings.SettingsState
import app.settings.SettingsUtils
import app.ui.BaseFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The PIN pad. action 8900 unlocks the app with the PIN; 8901 (from the profile) and 8903 (at the
 * end of sign-up) set a new PIN, which then protects the stored key; any other action confirms
 * with the PIN and closes. barcode is kept for the screen that asked for the pad.
 */
class PinPadFragment(val action: Int = 8900, val barcode: Boolean = false) : BaseFragment() {

    /** The digits entered so far. */
    var pin = ""

    lateinit var titleView: TextView
    lateinit var dotsView: TextView
    lateinit var statusView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pinpad, container, false)
        titleView = view.requireViewById(R.id.pinpad_title)
        dotsView = view.requireViewById(R.id.pinpad_dots)
        statusView = view.requireViewById(R.id.pinpad_status)
        titleView.text = getString(if (action == 8901 || action == 8903) R.string.pinpad_set_title else R.string.pinpad_enter_title)
        val keys = intArrayOf(
            R.id.pinpad_key_0, R.id.pinpad_key_1, R.id.pinpad_key_2, R.id.pinpad_key_3, R.id.pinpad_key_4,
            R.id.pinpad_key_5, R.id.pinpad_key_6, R.id.pinpad_key_7, R.id.pinpad_key_8, R.id.pinpad_key_9
        )
        for ((digit, id) in keys.withIndex()) {
            view.requireViewById<Button>(id).setOnClickListener { onDigit(digit) }
        }
        view.requireViewById<Button>(R.id.pinpad_key_delete).setOnClickListener {
            if (pin.isNotEmpty()) pin = pin.dropLast(1)
            showDots()
        }
        showDots()
        return view
    }

    private fun onDigit(digit: Int) {
        if (pin.length >= PIN_LENGTH) return
        pin += digit
        showDots()
        if (pin.length == PIN_LENGTH) complete()
    }

    private fun complete() {
        val activity = activity as? NewMainActivity ?: return
        when (action) {
            8901, 8903 -> {
                // The PIN goes into ctrl-magic; setPinSecure then wraps the stored key with it.
                try {
                    SecureSettings.storeCtrlMagic(pin.toByteArray())
                    SecureSettings.setPinSecure(true)
                    close()
                } catch (e: Exception) {
                    statusView.text = getString(R.string.cannot_verify_pin)
                    clearPin()
                }
            }
            else -> {
                if (checkPin(pin)) {
                    if (action == 8900) {
                        SecureSettings.setAuthenticationKey(SecureSettings.decryptStoredKey())
                        activity.initMainScreen()
                    } else {
                        close()
                    }
                } else {
                    statusView.text = getString(R.string.pinpad_wrong)
                    clearPin()
                }
            }
        }
    }

    /** The PIN is the one kept in ctrl-magic, unwrapped with the app's magic key. */
    private fun checkPin(entered: String): Boolean = try {
        val magicKey = SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))
        val stored = SettingsUtils.decryptAes(HexCodec.decodeBase64(SettingsState.ctrlMagic!!), magicKey, SettingsUtils.deriveIv(magicKey))
        stored.contentEquals(entered.toByteArray())
    } catch (e: Exception) {
        false
    }

    private fun showDots() {
        dotsView.text = "\u25CF".repeat(pin.length) + "\u25CB".repeat(PIN_LENGTH - pin.length)
    }

    /** Empties the entered digits. */
    fun clearPin() {
        pin = ""
        showDots()
    }

    /** Leaves the pad: to the main screen after sign-up, to the profile after a PIN change, else to the default tab. */
    fun close() {
        val activity = activity as? NewMainActivity ?: return
        when (action) {
            8903 -> activity.initMainScreen()
            8901 -> activity.openProfileTab()
            else -> activity.openDefaultTab()
        }
    }

    companion object {
        const val PIN_LENGTH = 4
    }
}
