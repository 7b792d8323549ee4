/*
 * Turns the city's contact data from cityExport.cityRepository into external intents: a social
 * link, the website, the dialer or an email chooser. Each method reads getCityInfo() afresh and
 * returns silently when the city or the needed field is null or empty. Failures of startActivity,
 * such as having no app to handle the URI, are swallowed.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R
import java.util.regex.Pattern

class SupportFragmentViewModel(
    val cityExport: CityExport,
) : ViewModel() {

    val isLoading = MutableLiveData(false)

    /**
     * Открытие социальной сети
     */
    fun openSocialLink(context: Context, socialType: String) {
        val city = cityExport.cityRepository.getCityInfo() ?: return
        // Takes the first social entry whose type equals socialType; a null list or no match
        // leaves social null.
        val social = city.social?.firstOrNull { it.type == socialType }
        // The safe call makes a null social count as empty, so nothing is opened.
        if (!social?.url.isNullOrEmpty()) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(social?.url)
            try {
                context.startActivity(intent)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Открытие сайта
     */
    fun openWebsite(context: Context) {
        val city = cityExport.cityRepository.getCityInfo() ?: return
        if (!city.site.isNullOrEmpty()) {
            val site = city.site!!
            val fullUrl = if (site.startsWith("http://") || site.startsWith("https://")) {
                site
            } else {
                "http://$site"
            }
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(fullUrl)
            try {
                context.startActivity(intent)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Набор номера телефона
     */
    fun dialPhone(context: Context) {
        val city = cityExport.cityRepository.getCityInfo() ?: return
        if (!city.phone.isNullOrEmpty()) {
            // Every non-digit is stripped and a plus is always prepended. Example: "8 (800)
            // 123-45-67" becomes "88001234567", then "tel:+88001234567".
            val pattern: Pattern = Pattern.compile("[^\\d]")
            val matcher = pattern.matcher(city.phone!!)
            val clearedNumber: String? = matcher.replaceAll("")
            val dialedNumber: String? = "tel:+$clearedNumber"

            val intent = Intent()
            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            intent.action = Intent.ACTION_DIAL
            intent.data = Uri.parse(dialedNumber)
            try {
                context.startActivity(intent)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Отправка email
     */
    fun sendEmail(context: Context) {
        val city = cityExport.cityRepository.getCityInfo() ?: return
        if (!city.email.isNullOrEmpty()) {
            val title = context.getString(R.string.title_support)
            val email = city.email

            // SENDTO with a mailto URI limits the choice to mail apps, and the chooser is titled
            // with the support string.
            val selectorIntent = Intent(Intent.ACTION_SENDTO)
            selectorIntent.data = Uri.fromParts("mailto", email, null)
            try {
                context.startActivity(Intent.createChooser(selectorIntent, title))
            } catch (ignored: Exception) {
            }
        }
    }
}
