/*
 * Radio listener on a BLE settings screen that stores in DevSettings whether NFC (kind 0) or
 * Bluetooth (any other kind) is expected. It then shows a long toast asking the user to restart
 * the app. When the new value is 1 and the other setting is also 1, it checks the opposite button
 * in the group held in radioGroup, which fires that group's own change listener.
 */
package app.ui;

import android.widget.RadioGroup;
import android.widget.Toast;

import ru.cyvezo.transport.virtualcard.ble.DevSettings;
import ru.cyvezo.transport.R;

public final class NfcBluetoothToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final BleSettingsFragment ownerFragment;
    /**
     * The group used for that cross-update, which is separate from the group passed to
     * onCheckedChanged.
     */
    public final RadioGroup radioGroup;

    public NfcBluetoothToggleListener(RadioGroup radioGroup, BleSettingsFragment bleSettingsFragment, int i) {
        this.kind = i;
        this.radioGroup = radioGroup;
        this.ownerFragment = bleSettingsFragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.kind) {
            case 0:
                if (i == R.id.nfc_expected) {
                    DevSettings.INSTANCE.setNfcAvailability(0);
                } else if (i == R.id.nfc_not_expected) {
                    DevSettings.INSTANCE.setNfcAvailability(1);
                    // NFC and Bluetooth are not both allowed in mode 1
                    if (DevSettings.INSTANCE.getBluetoothAvailability() == 1) {
                        this.radioGroup.check(R.id.bluetooth_not_expected);
                    }
                }
                // The toast appears for any checked id, including ids that match neither button;
                // the 1 here is Toast.LENGTH_LONG.
                Toast makeText = Toast.makeText(this.ownerFragment.requireContext(), "Перезапустите приложение!", 1);
                makeText.show();
                return;
            default:
                if (i == R.id.bluetooth_not_expected) {
                    DevSettings.INSTANCE.setBluetoothAvailability(0);
                } else if (i == R.id.bluetooth_expected) {
                    DevSettings.INSTANCE.setBluetoothAvailability(1);
                    if (DevSettings.INSTANCE.getNfcAvailability() == 1) {
                        this.radioGroup.check(R.id.nfc_expected);
                    }
                }
                Toast makeText2 = Toast.makeText(this.ownerFragment.requireContext(), "Перезапустите приложение!", 1);
                makeText2.show();
                return;
        }
    }
}
