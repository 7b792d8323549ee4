/*
 * Maps radio-button choices on a developer settings screen to DevSettings values, with section
 * picking the group this listener serves. Section 0 sets the timeout factor, 1 the scan timeout
 * factor, 2 the format type, and any other value the BLE mode. An id that matches none of a
 * group's buttons changes nothing.
 */
package app.ui;

import android.widget.RadioGroup;

import ru.cyvezo.transport.virtualcard.ble.DevSettings;
import ru.cyvezo.transport.R;

public final class DevSettingsRadioListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Fixed at construction, so one listener only ever handles one group.
     */
    public final int section;

    public DevSettingsRadioListener(int i) {
        this.section = i;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.section) {
            case 0:
                // Each factor is the number in the button id: checking timeout_10 stores 10, and
                // timeout_60 stores 60.
                if (i == R.id.timeout_10) {
                    DevSettings.INSTANCE.setTimeoutFactor(10);
                    return;
                } else if (i == R.id.timeout_1) {
                    DevSettings.INSTANCE.setTimeoutFactor(1);
                    return;
                } else if (i == R.id.timeout_60) {
                    DevSettings.INSTANCE.setTimeoutFactor(60);
                    return;
                } else {
                    return;
                }
            case 1:
                if (i == R.id.scan_timeout_3) {
                    DevSettings.INSTANCE.setScanTimeoutFactor(3);
                    return;
                } else if (i == R.id.scan_timeout_1) {
                    DevSettings.INSTANCE.setScanTimeoutFactor(1);
                    return;
                } else if (i == R.id.scan_timeout_10) {
                    DevSettings.INSTANCE.setScanTimeoutFactor(10);
                    return;
                } else {
                    return;
                }
            case 2:
                // The format codes do not follow the order of the checks: warsaw_2_0 is 0,
                // warsaw_3_0 is 1 and selz_labs is 2.
                if (i == R.id.format_type_warsaw_2_0) {
                    DevSettings.INSTANCE.setFormatType(0);
                    return;
                } else if (i == R.id.format_type_selz_labs) {
                    DevSettings.INSTANCE.setFormatType(2);
                    return;
                } else if (i == R.id.format_type_warsaw_3_0) {
                    DevSettings.INSTANCE.setFormatType(1);
                    return;
                } else {
                    return;
                }
            default:
                // Peripheral stores BLE mode 1 and central stores 0; any other id returns without
                // a change.
                if (i != R.id.mode_peripheral) {
                    if (i == R.id.mode_central) {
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
