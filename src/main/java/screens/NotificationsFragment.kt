/*
 * Shows whether the Bluetooth permissions behind validator notifications are granted and offers a
 * button to ask for them. The view model's notificationsEnabled flag shows or hides the whole
 * panel. The granted state is checked once in onViewCreated against the permission set for the
 * running API level. After that, only onNotificationPermissionGranted changes it. showState keeps
 * the status text and the button's visibility in step.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.ui.BaseFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel

/**
 * Home's notifications panel. Notifications about nearby validators need the Bluetooth
 * permissions: the button asks for them through the activity (request type 8), and the activity
 * calls onNotificationPermissionGranted when all were given.
 */
class NotificationsFragment : BaseFragment() {

    /**
     * The factory comes from the activity, but the viewModels delegate scopes the instance to this
     * fragment.
     */
    val viewModel: NotificationsFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var stateView: TextView
    lateinit var allowButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        stateView = view.requireViewById(R.id.notifications_state)
        allowButton = view.requireViewById(R.id.notifications_allow)
        // If the host is not a NewMainActivity, the click does nothing.
        allowButton.setOnClickListener { (activity as? NewMainActivity)?.requestBluetoothPermissions() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null value counts as disabled, so the panel stays hidden until the flag is true.
        viewModel.notificationsEnabled.observe(viewLifecycleOwner) { enabled ->
            view.visibility = if (enabled == true) View.VISIBLE else View.GONE
        }
        val activity = activity as? NewMainActivity
        // A host that is not a NewMainActivity is treated as not granted, which shows the allow
        // button.
        val granted = activity != null && activity.hasPermissions(bluetoothPermissions())
        showState(granted)
    }

    /** All the Bluetooth permissions were given. */
    fun onNotificationPermissionGranted() {
        // Nothing in this class sets the state back to off, so a permission revoked later is only
        // noticed the next time the view is created.
        showState(true)
    }

    private fun showState(granted: Boolean) {
        stateView.text = getString(if (granted) R.string.notifications_on else R.string.notifications_off)
        allowButton.visibility = if (granted) View.GONE else View.VISIBLE
    }

    /**
     * From API 31 (S) the runtime permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed;
     * older versions use BLUETOOTH and BLUETOOTH_ADMIN.
     */
    private fun bluetoothPermissions(): Array<String> =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        } else {
            arrayOf("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
        }
}
