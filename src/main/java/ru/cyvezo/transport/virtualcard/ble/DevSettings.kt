/*
 * Keeps developer-tunable settings for the BLE virtual card in memory and mirrors them to a
 * private SharedPreferences file. Every read and write is gated by
 * DeviceUtils.isHceOverrideEnabled(). While the override is off, each getter returns a fixed
 * default and each setter does nothing, so callers see the same values whether or not anything was
 * stored. init must run with the override on before any setter is used, because prefs is only
 * assigned there. A separate timestamped log lives only in memory and is never written to
 * preferences.
 */
package ru.cyvezo.transport.virtualcard.ble

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.settings.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DevSettings {
    private const val PREF_NAME = "ble_vcard_dev_settings_prefs"
    private const val KEY_BLE_MODE = "ble_mode"
    private const val KEY_FORMAT_TYPE = "format_type"
    private const val KEY_TIMEOUT_FACTOR = "timeout_factor"
    private const val KEY_SCAN_TIMEOUT_FACTOR = "scan_timeout_factor"
    private const val KEY_NFC_AVAILABILITY = "nfc_availability"
    private const val KEY_BLUETOOTH_AVAILABILITY = "bluetooth_availability"

    /**
     * Only addLog appends to this and only clearLog resets it; nothing persists it, so it starts
     * empty in each process.
     */
    private var storedLog: String = ""

    /**
     * Backing values whose initial values match the fallbacks the getters return when the override
     * is off.
     */
    private var storedBleMode: Int = 1
    private var storedFormatType: Int = 0
    private var storedTimeoutFactor: Int = 1
    private var storedScanTimeoutFactor: Int = 1
    private var storedNfcAvailability: Int = 0
    private var storedBluetoothAvailability: Int = 0

    private lateinit var prefs: SharedPreferences

    var bleMode: Int
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedBleMode else 1
        set(value) {
            if (DeviceUtils.isHceOverrideEnabled()) {
                storedBleMode = value
                // The androidx edit extension applies asynchronously by default; the in-memory
                // field is already updated, so reads see the new value at once.
                prefs.edit { putInt(KEY_BLE_MODE, value) }
            }
        }

    var formatType: Int
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedFormatType else 0
        set(value) {
            if (DeviceUtils.isHceOverrideEnabled()) {
                storedFormatType = value
                prefs.edit { putInt(KEY_FORMAT_TYPE, value) }
            }
        }

    var timeoutFactor: Int
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedTimeoutFactor else 1
        set(value) {
            if (DeviceUtils.isHceOverrideEnabled()) {
                storedTimeoutFactor = value
                prefs.edit { putInt(KEY_TIMEOUT_FACTOR, value) }
            }
        }

    var scanTimeoutFactor: Int
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedScanTimeoutFactor else 1
        set(value) {
            if (DeviceUtils.isHceOverrideEnabled()) {
                storedScanTimeoutFactor = value
                prefs.edit { putInt(KEY_SCAN_TIMEOUT_FACTOR, value) }
            }
        }

    var nfcAvailability: Int
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedNfcAvailability else 0
        set(value) {
            if (DeviceUtils.isHceOverrideEnabled()) {
                storedNfcAvailability = value
                prefs.edit { putInt(KEY_NFC_AVAILABILITY, value) }
            }
        }

    var bluetoothAvailability: Int
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedBluetoothAvailability else 0
        set(value) {
            if (DeviceUtils.isHceOverrideEnabled()) {
                storedBluetoothAvailability = value
                prefs.edit { putInt(KEY_BLUETOOTH_AVAILABILITY, value) }
            }
        }

    /**
     * With the override on, reloads every stored value from preferences. Otherwise it resets the
     * fields to defaults and leaves prefs unassigned, so setters need a later init with the
     * override on before they can persist anything.
     */
    fun init(context: Context) {
        if (DeviceUtils.isHceOverrideEnabled()) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            loadFromPrefs()
        } else {
            storedBleMode = 1
            storedFormatType = 0
            storedTimeoutFactor = 1
            storedScanTimeoutFactor = 1
            storedNfcAvailability = 0
            storedBluetoothAvailability = 0
        }
    }

    /**
     * Missing keys fall back to the same defaults the getters use when the override is off.
     */
    private fun loadFromPrefs() {
        storedBleMode = prefs.getInt(KEY_BLE_MODE, 1)
        storedFormatType = prefs.getInt(KEY_FORMAT_TYPE, 0)
        storedTimeoutFactor = prefs.getInt(KEY_TIMEOUT_FACTOR, 1)
        storedScanTimeoutFactor = prefs.getInt(KEY_SCAN_TIMEOUT_FACTOR, 1)
        storedNfcAvailability = prefs.getInt(KEY_NFC_AVAILABILITY, 0)
        storedBluetoothAvailability = prefs.getInt(KEY_BLUETOOTH_AVAILABILITY, 0)
    }

    /**
     * Clears even when the override is off, unlike log and addLog.
     */
    fun clearLog() {
        storedLog = ""
    }

    val log: String
        get() = if (DeviceUtils.isHceOverrideEnabled()) storedLog else ""

    fun addLog(value: String) {
        if (DeviceUtils.isHceOverrideEnabled()) {
            // Each entry starts on a new line, so the log begins with a newline; adding "scan" to
            // an empty log yields "\n#<time>: scan".
            storedLog = "$storedLog\n#${getTime()}: $value"
        }
    }

    private fun getTime(): String {
        val now = System.currentTimeMillis()
        // A new formatter is built on each call, in the default locale, with millisecond
        // precision.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return sdf.format(Date(now))
    }
}
