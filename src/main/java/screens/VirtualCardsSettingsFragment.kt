package screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.ui.BaseFragment
import app.ui.openDevSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The virtual-card page of the settings: whether a virtual card pays first, and the Bluetooth
 * permissions for paying at BLE validators (asked as request type 9; the activity calls back
 * through SettingsFragment.onPermissionsGranted). In a test build (the developer overrides of
 * DevSettings) its last row opens the BLE settings over it (openDevSettings).
 */
class VirtualCardsSettingsFragment : BaseFragment() {

    lateinit var page: PlainPage
    lateinit var devSettingsFragment: Fragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.settings_virtual_cards)
        page.showStatus(null)
        showRows()
        return FrameLayout(inflater.context).apply {
            addView(page.root)
            addView(FrameLayout(context).apply { id = R.id.fragment_container_2 })
        }
    }

    private fun showRows() {
        val activity = activity as? NewMainActivity
        val bluetoothGranted = activity != null && activity.hasPermissions(bluetoothPermissions())
        page.showRows(
            listOf(
                getString(
                    R.string.settings_switch_format, getString(R.string.settings_virtual_card_priority),
                    getString(if (SecureSettings.isVirtualCardPriorityPay()) R.string.settings_on else R.string.settings_off)
                ),
                getString(
                    R.string.settings_switch_format, getString(R.string.settings_bluetooth_pay),
                    getString(if (bluetoothGranted) R.string.settings_on else R.string.settings_off)
                )
            ) + if (DeviceUtils.isHceOverrideEnabled()) listOf(getString(R.string.settings_ble_dev)) else emptyList()
        ) { position ->
            if (position == 2) {
                lifecycleScope.launch { openDevSettings(this@VirtualCardsSettingsFragment) }
            } else if (position == 0) {
                SecureSettings.setVirtualCardPriorityPay(!SecureSettings.isVirtualCardPriorityPay())
                showRows()
            } else if (activity != null && !bluetoothGranted) {
                activity.permissionRequestType = 9
                ActivityCompat.requestPermissions(activity, bluetoothPermissions(), 0)
            }
        }
    }

    /** The system page where the app may be allowed to draw over other apps (for paying first). */
    fun requestOverlayPermission() {
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + requireContext().packageName)))
    }

    fun onPermissionsGranted() {
        if (view != null) showRows()
    }

    private fun bluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        } else {
            arrayOf("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
        }
}
