package main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.SecureSettings
import app.settings.SettingsState
import app.settings.SettingsUtils
import app.ui.BaseFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.padHelper.IndicatorDots

/**
 * The PIN pad (the first-commit files also call it PinEntryFragment, its action pinMode). action
 * 8900 unlocks the app with the PIN; 8901 (from the profile) and 8903 (at the end of sign-up) set a
 * new PIN, which then protects the stored key; any other action confirms with the PIN and closes.
 * The digits show in IndicatorDots; a wrong PIN shakes its error state in and is counted in
 * "pin-attempts". barcode is kept for the screen that asked for the pad.
 */
class PinPadFragment(var action: Int = 8900, val barcode: Boolean = false) : BaseFragment() {

    var pinMode: Int by this::action

    /** The digits entered so far. */
    var pin = ""

    lateinit var titleView: TextView
    lateinit var dots: IndicatorDots
    lateinit var mImageViewPINErrorView: ImageView
    lateinit var statusView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pinpad, container, false)
        titleView = view.requireViewById(R.id.pinpad_title)
        dots = view.requireViewById(R.id.pinpad_dots)
        mImageViewPINErrorView = view.requireViewById(R.id.pinpad_error)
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
            if (pin.isNotEmpty()) {
                pin = pin.dropLast(1)
                dots.updateIndicator(pin.length, "")
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The activity decides the navigation before the pad is in place; the pad hides it.
        (activity as? NewMainActivity)?.setNavigationVisible(false, false)
    }

    private fun onDigit(digit: Int) {
        if (pin.length >= PIN_LENGTH) return
        mImageViewPINErrorView.visibility = View.GONE
        statusView.text = ""
        pin += digit
        dots.updateIndicator(pin.length, digit.toString())
        if (pin.length == PIN_LENGTH) complete()
    }

    private fun complete() {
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
            else -> if (checkPin(pin)) navigateAfterAuth() else showPinError()
        }
    }

    /** The PIN is right: the key is unlocked for 8900 and the main screen opens, else the pad closes. */
    fun navigateAfterAuth() {
        val activity = activity as? NewMainActivity ?: return
        resetAttempts()
        if (pinMode == 8900) {
            SecureSettings.setAuthenticationKey(SecureSettings.decryptStoredKey())
            activity.showMainScreen()
        } else {
            close()
        }
    }

    /** A wrong PIN: counted, the digits cleared, and the dots' error state shaken in with the app's message. */
    private fun showPinError() {
        val prefs = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.edit().putInt("pin-attempts", prefs.getInt("pin-attempts", 0) + 1).commit()
        clearPin()
        statusView.text = getString(R.string.invalid_pin_code)
        mImageViewPINErrorView.visibility = View.VISIBLE
        mImageViewPINErrorView.startAnimation(TranslateAnimation(0f, 24f, 0f, 0f).apply {
            duration = 400
            interpolator = CycleInterpolator(3f)
        })
    }

    fun resetAttempts() {
        DeviceUtils.removePreference("settings", "pin-attempts")
    }

    /** The PIN is the one kept in ctrl-magic, unwrapped with the app's magic key. */
    private fun checkPin(entered: String): Boolean = try {
        val magicKey = SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))
        val stored = SettingsUtils.decryptAes(HexCodec.decodeBase64(SettingsState.ctrlMagic!!), magicKey, SettingsUtils.deriveIv(magicKey))
        stored.contentEquals(entered.toByteArray())
    } catch (e: Exception) {
        false
    }

    /** Empties the entered digits. */
    fun clearPin() {
        pin = ""
        dots.updateIndicator(0, "")
    }

    /** Leaves the pad: authorized on the Transport tab after sign-up, to the profile after a PIN change, else to the default tab. */
    fun close() {
        val activity = activity as? NewMainActivity ?: return
        when (action) {
            8903 -> {
                activity.showMainScreen()
                activity.openTransportTab()
            }
            8901 -> activity.openProfileTab()
            else -> activity.openDefaultTab()
        }
    }

    companion object {
        const val PIN_LENGTH = 4
    }
}
