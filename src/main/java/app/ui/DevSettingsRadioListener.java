package app.ui;

import android.widget.RadioGroup;

import ru.cyvezo.transport.virtualcard.ble.DevSettings;

/**
 * Developer settings radio listener; section picks the setting: 0 timeout factor, 1 scan timeout
 * factor, 2 format type, any other value BLE mode.
 */
public final class DevSettingsRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final int section;

    public DevSettingsRadioListener(int i) {
        this.section = i;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.section) {
            case 0:
                // Each button id maps to one fixed value, and an unknown id leaves the setting
                // unchanged.
                if (i == 2131363020) {
                    DevSettings.INSTANCE.setTimeoutFactor(10);
                    return;
                } else if (i == 2131363021) {
                    DevSettings.INSTANCE.setTimeoutFactor(1);
                    return;
                } else if (i == 2131363022) {
                    DevSettings.INSTANCE.setTimeoutFactor(60);
                    return;
                } else {
                    return;
                }
            case 1:
                if (i == 2131362809) {
                    DevSettings.INSTANCE.setScanTimeoutFactor(3);
                    return;
                } else if (i == 2131362810) {
                    DevSettings.INSTANCE.setScanTimeoutFactor(1);
                    return;
                } else if (i == 2131362811) {
                    DevSettings.INSTANCE.setScanTimeoutFactor(10);
                    return;
                } else {
                    return;
                }
            case 2:
                if (i == 2131362648) {
                    // The format values do not follow the button order: the third button sets 1
                    // and the second sets 2.
                    DevSettings.INSTANCE.setFormatType(0);
                    return;
                } else if (i == 2131362649) {
                    DevSettings.INSTANCE.setFormatType(2);
                    return;
                } else if (i == 2131362652) {
                    DevSettings.INSTANCE.setFormatType(1);
                    return;
                } else {
                    return;
                }
            default:
                // Only two ids are handled here: the first sets BLE mode 1 and the second sets
                // mode 0.
                if (i != 2131362841) {
                    if (i == 2131362844) {
                        DevSettings.INSTANCE.setBleMode(0);
                        return;
                    }
                    return;
                }
                DevSettings.INSTANCE.setBleMode(1);
                return;
        }
    }
}
