package app.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.work.WorkInfo
import app.errors.ErrorState
import app.settings.HexCodec
import java.security.MessageDigest
import ru.cyvezo.transport.App

/**
 * Small Android helpers: inflating list rows, hashing to hex, reading and writing single
 * preferences, text colors and posting errors to LiveData.
 */
object AndroidUtils {
    /**
     * Inflates layoutRes with the context of parent. parentName names the parent in the
     * NullPointerException thrown when it is null.
     */
    fun inflate(parent: ViewGroup?, parentName: String, layoutRes: Int, root: ViewGroup?, attachToRoot: Boolean): View {
        if (parent == null) {
            throw NullPointerException("Parameter specified as non-null is null: $parentName")
        }
        return LayoutInflater.from(parent.context).inflate(layoutRes, root, attachToRoot)
    }

    /**
     * Upper-case hex of the digest of bytes, e.g. SHA-256 from provider "SC". getInstance throws
     * when the algorithm or the provider is missing. label names the digest in the
     * NullPointerException thrown if it comes back null.
     */
    fun digestToString(algorithm: String, bytes: ByteArray, provider: String, label: String): String {
        val digest = MessageDigest.getInstance(algorithm, provider)
        digest.update(bytes)
        val result: ByteArray? = digest.digest()
        return HexCodec.toHex(result ?: throw NullPointerException(label))
    }

    /**
     * Never null while the default is not null.
     */
    fun getStringPref(prefsName: String, mode: Int, key: String, default: String): String =
        App.appContext.getSharedPreferences(prefsName, mode).getString(key, default) ?: default

    /**
     * Null when the key is missing and the default is null.
     */
    @JvmName("getStringPrefOrNull")
    fun getStringPref(prefsName: String, mode: Int, key: String, default: String?): String? =
        App.appContext.getSharedPreferences(prefsName, mode).getString(key, default)

    /**
     * Reads the int stored under key in the preference file group.
     */
    fun getPref(mode: Int, default: Int, group: String, key: String): Int =
        App.appContext.getSharedPreferences(group, mode).getInt(key, default)

    /**
     * Writes the int under key in the preference file group; commit writes synchronously.
     */
    fun putPref(mode: Int, value: Int, group: String, key: String) {
        val editor = App.appContext.getSharedPreferences(group, mode).edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun setTextColorRes(textView: TextView, colorRes: Int) {
        textView.setTextColor(ContextCompat.getColor(textView.context, colorRes))
    }

    /**
     * Posts an ErrorState holding the exception, whatever the LiveData's declared type: observers
     * check for ErrorState before reading a normal value.
     */
    @Suppress("UNCHECKED_CAST")
    fun postError(exception: Exception, liveData: MutableLiveData<*>) {
        (liveData as MutableLiveData<Any?>).postValue(ErrorState(exception))
    }

    /**
     * The enum name, e.g. "RUNNING" or "SUCCEEDED".
     */
    fun stateName(state: WorkInfo.State): String = state.name
}
