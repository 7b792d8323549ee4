package app.settings

import android.util.Log

/**
 * The app's one logger. Every line goes to logcat at debug level under the given tag.
 */
object AppLogger {
    /**
     * A null message is written as "null", since logcat refuses a null message.
     */
    @JvmStatic
    fun log(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }

    /**
     * The target only names who logs (DeviceUtils.logger, DeviceUtils itself, a level); it does
     * not change where or how the line is written.
     */
    @JvmStatic
    fun log(target: Any?, tag: String, message: String?) {
        log(tag, message)
    }
}
