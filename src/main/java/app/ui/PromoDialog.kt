/*
 * Wraps a platform Dialog around one of two layouts. One is a plain alert whose title, message and
 * two optional buttons are set through the setters. The other is a promo banner whose HTML body is
 * shown in a WebView. The banner's close and never buttons both go through dismissAndMarkViewed,
 * which stores a viewed flag in shared preferences and records the banner prompt before
 * dismissing. Its OK button and its WebView client both receive the services view model and this
 * wrapper. Each setter looks up its view by id in whichever layout was set, at the time it is
 * called.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import app.settings.DeviceUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.utils.WebViewHelper
import ru.cyvezo.transport.R

class PromoDialog {
    val dialog: Dialog

    constructor(context: Context) {
        dialog = Dialog(context)
        // 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        dialog.requestWindowFeature(1)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_promo_alert)
        // A transparent window background lets the layout's own shape show, and the area behind is
        // dimmed by half.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setDimAmount(0.5f)
    }

    constructor(newMainActivity: NewMainActivity, mServicesViewModel: ServicesViewModel) {
        dialog = Dialog(newMainActivity)
        dialog.requestWindowFeature(1)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_promo_banner)
        val wvPromo = dialog.findViewById<WebView>(R.id.wvPromo)
        // Text zoom is fixed at 100 percent together with a default font size of 15.
        wvPromo.settings.textZoom = 100
        wvPromo.webViewClient = ServicesWebViewClient(mServicesViewModel, this)
        val settings: WebSettings = wvPromo.settings
        settings.defaultFontSize = 15
        // The asset base URL lets relative references in the HTML resolve to the app's bundled
        // assets.
        wvPromo.loadDataWithBaseURL(
            "file:///android_asset/",
            WebViewHelper.formatHtmlDataBanner(newMainActivity.getText(R.string.promo_dialog_html).toString()),
            "text/html",
            "UTF-8",
            null
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setDimAmount(0.5f)
        // -1 is MATCH_PARENT, so the banner window fills the screen.
        dialog.window?.setLayout(-1, -1)
        val buttonClose: View = dialog.findViewById(R.id.buttonClose)
        // Close stores false and "never" stores true under the same key.
        buttonClose.setOnClickListener { dismissAndMarkViewed(false) }
        val buttonNever: View = dialog.findViewById(R.id.buttonNever)
        buttonNever.setOnClickListener { dismissAndMarkViewed(true) }
        val textHeader: TextView = dialog.findViewById(R.id.textHeader)
        textHeader.text = newMainActivity.getString(R.string.promo_dialog_header)
        val buttonOK: Button = dialog.findViewById(R.id.buttonOK)
        buttonOK.text = newMainActivity.getString(R.string.promo_dialog_ok)
        buttonOK.setOnClickListener(ActionClickListener(newMainActivity, 4, mServicesViewModel, this))
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun dismissAndMarkViewed(viewed: Boolean) {
        try {
            // commit writes synchronously, so the flag is saved before the banner prompt is
            // recorded.
            val editor = App.appContext.getSharedPreferences("advbanner_status", Context.MODE_PRIVATE).edit()
            editor.putBoolean("viewed-before", viewed)
            editor.commit()
            DeviceUtils.recordAdvBannerQuestion()
        } catch (e: Exception) {
        }
        // Dismissal sits outside the try, so the dialog closes even if saving the flag fails.
        dialog.dismiss()
    }

    /** Closes the banner; [viewed] is stored as with dismissAndMarkViewed. */
    fun hide(viewed: Boolean) {
        dismissAndMarkViewed(viewed)
    }

    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
    }

    fun setTitle(title: String) {
        val textTitle: TextView = dialog.findViewById(R.id.textTitle)
        // An empty title hides the view instead of showing blank text.
        if (title.length > 0) {
            textTitle.visibility = View.VISIBLE
            textTitle.text = title
        } else {
            textTitle.visibility = View.GONE
        }
    }

    /**
     * A null color keeps the button's current text color, and empty text hides the button.
     */
    fun setPositiveButton(text: String, listener: View.OnClickListener?, color: Int?) {
        val buttonPositive: TextView = dialog.findViewById(R.id.buttonPositive)
        if (text.length > 0) {
            if (color != null) {
                buttonPositive.setTextColor(color)
            }
            buttonPositive.visibility = View.VISIBLE
            buttonPositive.text = text
            buttonPositive.setOnClickListener(listener)
        } else {
            buttonPositive.visibility = View.GONE
        }
    }

    /**
     * Same rules as the positive button: empty text hides it, a null color keeps the current one.
     */
    fun setNegativeButton(text: String, listener: View.OnClickListener?, color: Int?) {
        val buttonNegative: TextView = dialog.findViewById(R.id.buttonNegative)
        if (text.length > 0) {
            if (color != null) {
                buttonNegative.setTextColor(color)
            }
            buttonNegative.visibility = View.VISIBLE
            buttonNegative.text = text
            buttonNegative.setOnClickListener(listener)
        } else {
            buttonNegative.visibility = View.GONE
        }
    }

    fun setMessage(text: String) {
        val textMessage: TextView = dialog.findViewById(R.id.textMessage)
        // An empty message hides the message view.
        if (text.length > 0) {
            textMessage.visibility = View.VISIBLE
            textMessage.text = text
        } else {
            textMessage.visibility = View.GONE
        }
    }

    fun show() {
        dialog.show()
    }
}
