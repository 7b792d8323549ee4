/*
 * Routes one checked-change callback to one of four behaviours chosen by type. They are:
 * recolouring a remember checkbox, hiding a mail error, saving the virtual-card priority-pay
 * setting with an overlay-permission prompt, or mirroring the state onto a Chip. cmp is cast to
 * the class that type expects, so a mismatched pair throws ClassCastException on the first toggle.
 */
package app.ui

import android.content.res.ColorStateList
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import app.settings.DeviceUtils
import com.google.android.material.chip.Chip
import ru.cyvezo.transport.R
import screens.VirtualCardsSettingsFragment
import app.settings.SecureSettings

class CheckedChangeDispatcher(val cmp: Any, val type: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, z: Boolean) {
        when (type) {
            0 -> {
                val boxFragment = cmp as BoxFragment
                try {
                    boxFragment.rememberCheckBox.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(boxFragment.requireActivity(), if (z) R.color.linkTextColorDarkBackground else R.color.ga))
                } catch (_: Exception) {
                }
            }
            1 -> if (z) {
                val mailInputFragment = cmp as MailInputFragment
                mailInputFragment.offerError.visibility = View.INVISIBLE
            }
            2 -> {
                SecureSettings.setVirtualCardPriorityPay(z)
                // The overlay check runs only when the switch is turned on and the lowercased
                // manufacturer name contains the given string. The setting is saved first in every
                // case.
                if (z && DeviceUtils.getManufacturer().lowercase().contains("xiaomi")) {
                    val overlayFragment = cmp as VirtualCardsSettingsFragment
                    val canDraw = try {
                        Settings.canDrawOverlays(overlayFragment.requireContext())
                    } catch (_: Exception) {
                        true
                    }
                    if (!canDraw) {
                        overlayFragment.requestOverlayPermission()
                    }
                }
            }
            // The Chip's own check listener, merged here; the library's Chip keeps its state itself.
            else -> (cmp as Chip).isChecked = z
        }
    }
}
