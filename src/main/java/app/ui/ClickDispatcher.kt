/*
 * Routes one click by kind to a different target type and casts target to match. The kind passed
 * in must fit the target's class, or the cast throws.
 */
package app.ui

import android.view.View
import app.adapters.CardListAdapter
import app.adapters.ServiceMenuAdapter
import app.adapters.CardListAdapter2

/** Обработчик нажатия, выбирающий действие по kind: перелистывание пейджера баланса на position (0) или передача элемента с позиции position слушателю адаптера target (остальные). */
internal class ClickDispatcher(
    private val position: Int,
    private val kind: Int,
    private val target: Any,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val act = target as CardOperationsHost
                act.balancePager.setCurrentItem(this.position, true)
            }
            1 -> {
                val adapter = target as ServiceMenuAdapter
                val listener = adapter.listener
                if (listener != null) listener.invoke(adapter.items[this.position])
            }
            2 -> {
                val adapter = target as CardListAdapter
                try {
                    val listener = adapter.longClickListener
                    if (listener != null) {
                        // The newCards index skips the header items, the extra items and one
                        // further position. With 2 headers, 1 extra and position 5, it reads
                        // newCards[1]. A null list or an out-of-range index is caught and ignored.
                        listener.invoke(
                            adapter.newCards!![this.position - adapter.headerItems.size - adapter.extraItems.size - 1].number,
                            adapter.newCards!![this.position - adapter.headerItems.size - adapter.extraItems.size - 1].profile,
                        )
                    }
                } catch (ignored: Exception) {
                    // ignore
                }
            }
            // Kind 3 and every other unlisted kind pass the item at position to the callback. A
            // null callback does nothing, but items must be a List.
            3 -> {
                val adapter = target as CardListAdapter2
                adapter.callback?.invoke((adapter.items as List<*>)[this.position])
            }
            else -> {
                val adapter = target as CardListAdapter2
                adapter.callback?.invoke((adapter.items as List<*>)[this.position])
            }
        }
    }
}
