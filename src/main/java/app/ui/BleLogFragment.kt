/*
 * Shows the BLE log text in one TextView, read when the view is created.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings

/** The BLE log (DevSettings.log) over the BLE settings, added by BleLogFragmentJob. */
class BleLogFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ble_log, container, false)
        // The log is read once here. Nothing in this fragment refreshes the text afterwards.
        view.findViewById<TextView>(R.id.ble_log_text).text = DevSettings.log
        return view
    }
}
