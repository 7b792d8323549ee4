/*
 * Builds the BLE developer settings screen: each radio group is preset from the matching
 * DevSettings value and then given a listener, and a show-log button appears only when a log has
 * been recorded. The content frame found here is the container that BleLogFragmentJob later fills
 * and shows.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings

class BleSettingsFragment : Fragment() {
    /**
     * Assigned by BleLogFragmentJob when the log is opened; null until then.
     */
    var logFragment: BleLogFragment? = null
    /**
     * lateinit: reading it before onCreateView has run throws.
     */
    lateinit var content: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_ble_settings, container, false)
        this.content = view.findViewById<View>(R.id.content_frame)
        val timeoutGroup = view.findViewById<RadioGroup>(R.id.timeout_group)
        // Values other than 1, 10 and 60 fall back to the first button, and every group below uses
        // the same fallback pattern.
        when (DevSettings.timeoutFactor) {
            1 -> timeoutGroup.check(R.id.timeout_1)
            10 -> timeoutGroup.check(R.id.timeout_10)
            60 -> timeoutGroup.check(R.id.timeout_60)
            else -> timeoutGroup.check(R.id.timeout_1)
        }
        // The listener is attached after check, so the preset does not fire it; each group keeps
        // this order.
        timeoutGroup.setOnCheckedChangeListener(DevSettingsRadioListener(0))
        val scanTimeoutGroup = view.findViewById<RadioGroup>(R.id.scan_timeout_group)
        when (DevSettings.scanTimeoutFactor) {
            1 -> scanTimeoutGroup.check(R.id.scan_timeout_1)
            3 -> scanTimeoutGroup.check(R.id.scan_timeout_3)
            10 -> scanTimeoutGroup.check(R.id.scan_timeout_10)
            else -> scanTimeoutGroup.check(R.id.scan_timeout_1)
        }
        scanTimeoutGroup.setOnCheckedChangeListener(DevSettingsRadioListener(1))
        val formatGroup = view.findViewById<RadioGroup>(R.id.format_type_group)
        when (DevSettings.formatType) {
            0 -> formatGroup.check(R.id.format_type_warsaw_2_0)
            1 -> formatGroup.check(R.id.format_type_warsaw_3_0)
            2 -> formatGroup.check(R.id.format_type_selz_labs)
            else -> formatGroup.check(R.id.format_type_warsaw_2_0)
        }
        formatGroup.setOnCheckedChangeListener(DevSettingsRadioListener(2))
        val modeGroup = view.findViewById<RadioGroup>(R.id.mode_type_group)
        when (DevSettings.bleMode) {
            0 -> modeGroup.check(R.id.mode_central)
            1 -> modeGroup.check(R.id.mode_peripheral)
            else -> modeGroup.check(R.id.mode_central)
        }
        modeGroup.setOnCheckedChangeListener(DevSettingsRadioListener(3))
        // The button and its hint are made visible, and the button is made clickable, only when
        // DevSettings.log is non-empty.
        if (DevSettings.log.length > 0) {
            val buttonShowLog = view.findViewById<Button>(R.id.button_show_log)
            val hint = view.findViewById<View>(R.id.show_log_hint)
            buttonShowLog.visibility = View.VISIBLE
            hint.visibility = View.VISIBLE
            buttonShowLog.setOnClickListener(ViewClickListener(this, 1))
        }
        val nfcGroup = view.findViewById<RadioGroup>(R.id.nfc_group)
        val bluetoothGroup = view.findViewById<RadioGroup>(R.id.bluetooth_group)
        when (DevSettings.nfcAvailability) {
            0 -> nfcGroup.check(R.id.nfc_expected)
            1 -> nfcGroup.check(R.id.nfc_not_expected)
            else -> nfcGroup.check(R.id.nfc_expected)
        }
        // Each availability listener receives the opposite group and this fragment; the NFC one is
        // built with 0, the Bluetooth one with 1.
        nfcGroup.setOnCheckedChangeListener(NfcBluetoothToggleListener(bluetoothGroup, this, 0))
        when (DevSettings.bluetoothAvailability) {
            // Unlike NFC, Bluetooth maps 0 to not expected and 1 to expected, and unknown values
            // fall back to not expected.
            0 -> bluetoothGroup.check(R.id.bluetooth_not_expected)
            1 -> bluetoothGroup.check(R.id.bluetooth_expected)
            else -> bluetoothGroup.check(R.id.bluetooth_not_expected)
        }
        bluetoothGroup.setOnCheckedChangeListener(
            NfcBluetoothToggleListener(
                nfcGroup,
                this,
                1
            )
        )
        view.rootView
        return view
    }
}
