/*
 * Adds a SectorListFragment built from the given sectors to the container of
 * CardWidgetConfigureActivity and keeps it on the activity. The screen is titled with the
 * choose-sector string, and the subtitle is the card number passed through formatMasked.
 */
package app.background

import app.settings.SecureSettings
import app.ui.SectorListFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity

class SectorListFragmentLoader(
    private val activity: CardWidgetConfigureActivity,
    private val sectors: ArrayList<Any?>
) {

    // Создаёт SectorListFragment, добавляет его в контейнер с анимацией,
    // включает кнопку «вверх» в ActionBar и показывает заголовок
    // с номером карты. При исключении — no-op.
    fun load() {
        try {
            activity.sectorListFragment = SectorListFragment(sectors)
            activity.supportFragmentManager.beginTransaction().also {
                it.setCustomAnimations(R.anim.transport_fragment_open, R.anim.transport_fragment_pop_enter)
                // The fragment is added on top of what the container already holds, under the tag
                // sector_list_fragment.
                it.add(R.id.container, activity.sectorListFragment!!, "sector_list_fragment")
            }.commit()
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val enabled = activity.getString(R.string.widget_choose_sector)
            // Despite the names, enabled holds the title and disabled holds the masked card number
            // shown as the subtitle.
            val disabled = SecureSettings.formatMasked(activity.cardNumber, false)
            activity.showTitle(enabled, disabled)
        } catch (_: Exception) {}
    }
}
