package app.ui

import android.view.View
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel

/**
 * The OK button of the virtual-card promo banner (PromoDialog's banner constructor): the virtual
 * card's page is opened through the deep-link router, or as the matching service, and the banner
 * is closed. (ActionClickListener merged it as its kind 4; it stands here once.)
 */
class PromoBannerAction(
    private val activity: NewMainActivity,
    private val model: ServicesViewModel,
    private val sheet: PromoDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        val url = "https://cards.example/virtualnaya-transportnaya-karta/"
        // If the route check itself throws, the sheet is hidden and nothing is opened.
        val routable = try {
            DeeplinkRouter.isInnerDeeplink(url)
        } catch (exception: Exception) {
            sheet.hide(false)
            return
        }
        // Failures while routing are swallowed, so the sheet is still hidden afterwards.
        try {
            // A link that is not inner falls back to a service lookup. Any other link shows the
            // same error dialog.
            if (!routable) {
                if (DeeplinkRouter.isServiceDeeplink(url)) {
                    // Looks up the service whose url matches the deeplink
                    var service: ServiceItem? = null
                    try {
                        // A null services list counts as empty, so no service matches and the
                        // error dialog is shown.
                        val items = (model.services.value as List<*>?) ?: emptyList<Any?>()
                        service = items.firstOrNull { url == (it as ServiceItem).url } as ServiceItem?
                    } catch (exception: Exception) {
                    }
                    if (service != null) {
                        (App.currentActivity as NewMainActivity).openService(service)
                    } else {
                        (App.currentActivity as NewMainActivity).showErrorDialog(activity.getString(2131952443))
                    }
                } else {
                    (App.currentActivity as NewMainActivity).showErrorDialog(activity.getString(2131952443))
                }
            } else {
                val processed = DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)
                if (!processed) {
                    (App.currentActivity as NewMainActivity).showErrorDialog(activity.getString(2131952443))
                }
            }
        } catch (exception: Exception) {
        }
        sheet.hide(false)
    }
}
