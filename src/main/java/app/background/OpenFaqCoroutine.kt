package app.background

import androidx.core.text.HtmlCompat
import app.ui.PromoDialog
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.DialogDismissAction

/**
 * A deep link to one FAQ answer (faq/{id}, DeeplinkRouter): the region's FAQ is read and the entry
 * with that id is shown in a dialog, its question as the title. The router shows the progress
 * before launching this; it is hidden here. An unknown id or a failed read shows an error instead.
 * [completion] is the continuation slot of the call, always null.
 */
class OpenFaqCoroutine(
    private val activity: NewMainActivity,
    private val id: Int,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val item = try {
            activity.serverConnectViewModel.repositories.faq.loadFaq().firstOrNull { it.id == id }
        } catch (e: Exception) {
            null
        }
        activity.hideLoading()
        if (item == null) {
            activity.showErrorDialog(activity.getString(R.string.unknown_error))
            return
        }
        val dialog = PromoDialog(activity)
        dialog.setTitle(item.title)
        dialog.setMessage(HtmlCompat.fromHtml(item.answer, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim())
        dialog.setPositiveButton(activity.getString(android.R.string.ok), DialogDismissAction(dialog, 0), null)
        dialog.setNegativeButton("", null, null)
        dialog.show()
    }
}
