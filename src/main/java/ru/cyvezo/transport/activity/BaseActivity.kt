package ru.cyvezo.transport.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.background.StoreClickListener
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.ui.CustomSnackbar
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

/**
 * Base of the app's activities: messages in the shared CustomSnackbar, the network checks the
 * screens make before going online, and the answer to a server that no longer accepts this app.
 */
open class BaseActivity : AppCompatActivity() {

    /** The snackbar of the last message (CustomSnackbar.instance); null before the first one. */
    var snackbar: CustomSnackbar? = null

    /** The dialog on screen: the one set here, else the one the snackbar shows. */
    var currentDialog: DialogFragment? = null
        get() = field ?: snackbar?.dialog

    /** The card type the card screens show; BalanceCardFragment hands it to its sector pager. */
    var cardType = 0

    /** The short bottom note on screen (Notice.instance once one was shown). */
    var notice: Notice? = null

    /** The container of the screens, set by the activity once its layout is in place. */
    var contentContainer: ViewGroup? = null

    /** The loading overlays, plain and over the coloured background, set by the activity. */
    lateinit var loadView: View

    lateinit var loadViewBlue: View

    /** The screens show their texts in the app's language (DeviceUtils.savedLanguage). */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DeviceUtils.wrapContextWithLanguage(newBase))
    }

    /** The main activity's layout carries the loading overlays under these ids; they are taken from it. */
    override fun onContentChanged() {
        super.onContentChanged()
        findViewById<View>(R.id.loadView)?.let { loadView = it }
        findViewById<View>(R.id.loadViewBlue)?.let { loadViewBlue = it }
    }

    /**
     * Shows [message] in the shared snackbar, without a button. [type] marks who showed it: the
     * splash gives its own messages -2 so it can tell them apart, everything else uses 0.
     */
    fun showMessage(type: Int, message: String) {
        CustomSnackbar.message = message
        CustomSnackbar.buttonText = ""
        CustomSnackbar.buttonListener = null
        showSnackbar(type)
    }

    fun hideMessage() {
        try {
            snackbar?.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Called before another screen is shown: the note and the message of the screen being left
     * do not carry over.
     */
    fun prepareScreenChange() {
        try {
            notice?.hide()
        } catch (e: Exception) {
        }
        hideMessage()
    }

    /** The message for an action that needs the network when there is none. */
    fun showUnavailable() {
        showMessage(0, getString(R.string.no_internet_connection))
    }

    /**
     * Server code 2: this version of the app is no longer served. The message's button opens the
     * store page; StoreClickListener then drops the session and closes the app.
     */
    open fun onAppOutdated() {
        CustomSnackbar.message = getString(R.string.app_outdated)
        CustomSnackbar.buttonText = getString(R.string.app_outdated_update)
        CustomSnackbar.buttonListener = StoreClickListener(this, 0)
        showSnackbar(0)
    }

    /** Code 2 from the card screens; see onAppOutdated. */
    fun onAccessError() {
        onAppOutdated()
    }

    /** Code 2 from the splash; see onAppOutdated. */
    fun logout() {
        onAppOutdated()
    }

    private fun showSnackbar(type: Int) {
        try {
            CustomSnackbar.handler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
        }
        CustomSnackbar.fragmentManager = supportFragmentManager
        if (CustomSnackbar.instance == null) {
            CustomSnackbar.instance = CustomSnackbar(0)
        }
        val current = CustomSnackbar.instance!!
        snackbar = current
        current.type = type
        current.show()
    }

    companion object {
        /** The request code of the activities this app starts without one of their own. */
        const val DEFAULT_CODE = 0

        /** Whether the active network has internet; any failure counts as no. */
        @JvmStatic
        fun isNetworkAvailable(): Boolean {
            return try {
                val cm = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } catch (e: Exception) {
                AppLogger.log(DeviceUtils.logger, "INTERNET CHECK", "EXCEPTION")
                false
            }
        }

        /** The map's online actions are available while there is network. */
        @JvmStatic
        fun isAvailable(): Boolean = isNetworkAvailable()
    }
}
