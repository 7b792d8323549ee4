/*
 * Shows the card list in the container of CardWidgetConfigureActivity and stores the new fragment
 * on the activity so other code can reach it. reverseAnimation only picks the second animation.
 */
package app.background

import app.ui.CardListFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity

class CardListFragmentLoader(
    private val activity: CardWidgetConfigureActivity,
    private val reverseAnimation: Boolean
) {

    // Создаёт CardListFragment, добавляет его в контейнер с анимацией,
    // отключает кнопку «вверх» в ActionBar и показывает заголовок.
    // Исключения игнорируются.
    fun load() {
        try {
            activity.cardListFragment = CardListFragment()
            activity.supportFragmentManager.beginTransaction().also { transaction ->
                transaction.setCustomAnimations(
                    R.anim.transport_fragment_pop_enter,
                    if (reverseAnimation) R.anim.transport_fragment_pop_exit else R.anim.transport_fragment_pop_enter
                )
                // The fragment is added, not replaced, under the tag card_list_fragment. The !!
                // reads back the field assigned just above.
                transaction.add(R.id.container, activity.cardListFragment!!, "card_list_fragment")
            }.commit()
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            // The subtitle is whatever the activity currently holds in subtitle.
            activity.showTitle(activity.getString(R.string.widget_choose_card), activity.subtitle)
        } catch (_: Exception) {}
    }
}
