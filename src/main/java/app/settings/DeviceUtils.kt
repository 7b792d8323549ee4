package app.settings

import android.app.KeyguardManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RoundRectShape
import android.location.Location
import android.nfc.NfcAdapter
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.net.IDN
import java.util.Locale
import java.util.regex.Pattern
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings

/**
 * Device state (NFC, Bluetooth, screen, insets), the app language, single preferences, the
 * session tokens and the small formatting helpers the screens share.
 */
object DeviceUtils {
    /**
     * The logger every screen writes through: DeviceUtils.logger.log(tag, message).
     */
    val logger: AppLogger
        get() = AppLogger

    /**
     * This object, for callers that pass it as a log target.
     */
    val instance: DeviceUtils
        get() = this

    fun log(tag: String, message: String?) {
        AppLogger.log(tag, message)
    }

    // Session state, held in memory only.

    /**
     * Tokens of the logged-in session. Clearing both makes the next background run log in again.
     */
    var accessToken: String? = null
    var refreshToken: String? = null

    var guid: String? = null
    var guidKey: String? = null

    /**
     * Set once a successful card write has been counted toward the review prompt, so one session
     * counts once; cleared when the navigation is shown again.
     */
    var reviewDismissed: Boolean = false

    /**
     * True while a bottom sheet that handles the keyboard itself is open. The activity then pads
     * nothing for the IME.
     */
    var ignoreImeInsets: Boolean = false

    /**
     * The language read by savedLanguage, kept until the city changes or the user data is cleared.
     */
    var cachedLanguage: String? = null

    /**
     * Key material derived for the current city; cleared with cachedLanguage.
     */
    var cachedDigest: ByteArray? = null

    // Language

    /**
     * The app language code ("ru", "en"): the "language" entry of the "settings" file, or the
     * device language when none is stored. Cached in cachedLanguage.
     */
    @JvmStatic
    val savedLanguage: String
        get() {
            cachedLanguage?.let { return it }
            val language = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("language", null)
                .takeUnless { it.isNullOrEmpty() } ?: Locale.getDefault().language
            cachedLanguage = language
            return language
        }

    /**
     * A context whose resources use savedLanguage.
     */
    fun wrapContextWithLanguage(context: Context): Context {
        val locale = Locale(savedLanguage)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    // Preferences

    fun removePreference(group: String, key: String) {
        val editor = App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).edit()
        editor.remove(key)
        editor.commit()
    }

    /**
     * Writes to the "settings" file.
     */
    fun putLong(key: String, value: Long) {
        val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun putInt(value: Int, group: String, key: String) {
        val editor = App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).edit()
        editor.putInt(key, value)
        editor.commit()
    }

    /**
     * Whether the background-work warning is due; cleared once the warning dialog is shown.
     */
    fun setBackgroundWarningRequired(required: Boolean) {
        val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("virtual-card-background-warning-required", required)
        editor.commit()
    }

    /**
     * Marks the review prompt as answered: viewed-before is what the user chose, and the question
     * is counted with its time, the two values the prompt checks before asking again.
     */
    fun resetReviewStatus(viewed: Boolean) {
        recordQuestion("review_status", viewed)
    }

    /**
     * Counts one more advertising-banner question and stores its time. The banner's viewed-before
     * flag is written by the dialog itself.
     */
    fun recordAdvBannerQuestion() {
        recordQuestion("advbanner_status", null)
    }

    private fun recordQuestion(group: String, viewed: Boolean?) {
        val preferences = App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        if (viewed != null) {
            editor.putBoolean("viewed-before", viewed)
        }
        editor.putInt("question-count", preferences.getInt("question-count", 0) + 1)
        editor.putLong("question-last-time", System.currentTimeMillis())
        editor.commit()
    }

    // NFC, Bluetooth, screen

    /**
     * The developer settings can declare the device as having no NFC (nfcAvailability 1).
     */
    fun isNfcAvailable(): Boolean =
        DevSettings.nfcAvailability != 1 && try {
            NfcAdapter.getDefaultAdapter(App.appContext) != null
        } catch (e: Exception) {
            false
        }

    /**
     * NFC is usable and switched on in the system settings.
     */
    val isNfcEnabled: Boolean
        get() = isNfcAvailable() && try {
            NfcAdapter.getDefaultAdapter(App.appContext)?.isEnabled == true
        } catch (e: Exception) {
            false
        }

    /**
     * NFC is there but switched off in the system settings: the screens then show their NFC-off state.
     */
    fun isNfcTurnedOff(): Boolean = isNfcAvailable() && !isNfcEnabled

    /**
     * The device has NFC hardware.
     */
    fun hasNfc(): Boolean =
        App.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

    /**
     * Off when the developer settings say so (bluetoothAvailability 1), when there is no adapter,
     * or when reading it fails.
     */
    fun isBluetoothEnabled(): Boolean =
        DevSettings.bluetoothAvailability != 1 && try {
            (App.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter?.isEnabled == true
        } catch (e: Exception) {
            false
        }

    /**
     * Developer overrides (DevSettings) apply in test builds only.
     */
    fun isHceOverrideEnabled(): Boolean = App.isTestBuild

    fun isScreenLockedOrOff(): Boolean {
        val keyguard = App.appContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val power = App.appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return keyguard.isKeyguardLocked || !power.isInteractive
    }

    // Device identity

    /**
     * Settings.Secure.ANDROID_ID: 16 hex digits, "" if the system has none.
     */
    fun getDeviceId(): String =
        Settings.Secure.getString(App.appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getManufacturer(): String = Build.MANUFACTURER

    /**
     * The device's country, e.g. "RU", used to find the region at sign-up.
     */
    fun getRegionCode(): String = Locale.getDefault().country

    /**
     * Sent with each server availability check; the current time keeps the answer from being
     * cached.
     */
    fun getServerCheckParam(): String = System.currentTimeMillis().toString()

    // Card emulation

    /**
     * The AID, in hex, of the service a validator selects on the virtual card (string resource
     * "card_select_command").
     */
    val cardSelectCommand: String
        get() = stringByName("card_select_command")

    /**
     * The AID, in hex, that switches the virtual card to ID-info (PACS) mode (string resource
     * "virtual_card_code").
     */
    fun getVirtualCardCode(): String = stringByName("virtual_card_code")

    private fun stringByName(name: String): String {
        val context = App.appContext
        return context.getString(context.resources.getIdentifier(name, "string", context.packageName))
    }

    /**
     * At least two upper-case hex digits: 7 gives "07", 300 gives "12C", and a negative ARGB
     * color gives all eight digits ("FF1E88E5").
     */
    fun toHexByte(value: Int): String = String.format("%02X", value)

    /**
     * The value of the first record with this tag in data, read as one-byte-length TLV records
     * (tag, length, value) one after another; nested records are found by calling again on the
     * value. Empty when the tag is missing or a record runs past the end.
     */
    fun findTlvValue(tag: ByteArray, data: ByteArray): ByteArray {
        var index = 0
        while (index + tag.size < data.size) {
            val length = data[index + tag.size].toInt() and 0xFF
            val valueStart = index + tag.size + 1
            if (valueStart + length > data.size) break
            val entry = TlvEntry(
                data.copyOfRange(index, index + tag.size),
                byteArrayOf(data[index + tag.size]),
                data.copyOfRange(valueStart, valueStart + length),
            )
            if (entry.tag.contentEquals(tag)) return entry.value
            index = valueStart + length
        }
        return ByteArray(0)
    }

    // Formatting

    /**
     * Luhn check of a string of digits: "4111111111111111" passes, "4111111111111112" fails.
     * Empty text or any non-digit fails.
     */
    fun isValidLuhn(number: String): Boolean {
        if (number.isEmpty() || !number.all { it in '0'..'9' }) return false
        var sum = 0
        var double = false
        for (index in number.indices.reversed()) {
            var digit = number[index] - '0'
            if (double) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
            double = !double
        }
        return sum % 10 == 0
    }

    /**
     * Groups of four separated by spaces: "1234567890123456" gives "1234 5678 9012 3456"; a
     * shorter last group stays as it is.
     */
    fun formatCardNumber(number: String): String =
        Pattern.compile("....").matcher(number).replaceAll("\$0 ").trim()

    /**
     * Under a kilometre in whole metres ("850 m"), from there in kilometres with one decimal
     * ("1.3 km"), in the words of strings distance_m and distance_km. Empty without a start.
     */
    fun formatDistance(from: Location?, to: Location, context: Context): String {
        if (from == null) return ""
        val meters = from.distanceTo(to)
        return if (meters < 1000f) {
            context.getString(R.string.distance_m, meters.toInt())
        } else {
            context.getString(R.string.distance_km, meters / 1000f)
        }
    }

    /**
     * The host written in punycode, so "https://пример.рф/a" gives "https://xn--e1afmkfd.xn--p1ai/a".
     * Text without "://" is read as starting with the host.
     */
    fun normalizeUrl(url: String): String {
        val schemeEnd = url.indexOf("://")
        val hostStart = if (schemeEnd < 0) 0 else schemeEnd + 3
        var hostEnd = url.length
        for (index in hostStart until url.length) {
            if (url[index] == '/' || url[index] == ':' || url[index] == '?' || url[index] == '#') {
                hostEnd = index
                break
            }
        }
        val host = url.substring(hostStart, hostEnd)
        return url.substring(0, hostStart) + IDN.toASCII(host) + url.substring(hostEnd)
    }

    // Sizes and drawing

    /**
     * Rounded to whole pixels: 25 dp at density 2.0 is 50 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /**
     * The system navigation bar height from the platform dimension, 0 if there is none.
     */
    fun getNavigationBarHeight(): Int {
        val resources = App.appContext.resources
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * The bottom system-bar inset of the current activity's window, 0 without an activity or
     * insets.
     */
    fun getBottomInset(): Int =
        try {
            val decorView = App.currentActivity!!.window.decorView
            ViewCompat.getRootWindowInsets(decorView)
                ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
        } catch (e: Exception) {
            0
        }

    /**
     * The bitmap with its corners rounded by radiusPx; 0 keeps square corners.
     */
    fun toRoundedBitmap(bitmap: Bitmap, radiusPx: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        Canvas(output).drawRoundRect(rect, radiusPx.toFloat(), radiusPx.toFloat(), paint)
        return output
    }

    /**
     * A round swatch in the favourite-card color at paletteIndex of "favorite_colors"; an index
     * that is null or outside 1 until the palette size gives the color at 0.
     */
    fun createColorDot(paletteIndex: Int?): ShapeDrawable {
        val drawable = ShapeDrawable(OvalShape())
        drawable.intrinsicHeight = 1
        drawable.intrinsicWidth = 1
        drawable.paint.color = favoriteColor(paletteIndex)
        return drawable
    }

    /**
     * A tile in the favourite-card color, rounded by 10 dp on the left and 50 dp on the right.
     */
    fun createColorTile(paletteIndex: Int?): ShapeDrawable {
        val left = dpToPx(10).toFloat()
        val right = dpToPx(50).toFloat()
        val outerRadii = floatArrayOf(left, left, right, right, right, right, left, left)
        val drawable = ShapeDrawable(RoundRectShape(outerRadii, null, null))
        drawable.paint.color = favoriteColor(paletteIndex)
        return drawable
    }

    private fun favoriteColor(paletteIndex: Int?): Int {
        val colors = SecureSettings.getIntArrayByName("favorite_colors")
        return if (paletteIndex != null && paletteIndex > 0 && paletteIndex < colors.size) {
            colors[paletteIndex]
        } else {
            colors[0]
        }
    }
}
