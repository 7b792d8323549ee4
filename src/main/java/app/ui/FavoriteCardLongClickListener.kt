/*
 * Long-pressing a favourite card opens the fragment's bottom sheet for that card's number, name
 * and colour with cardAction set, and returns true to consume the event.
 */
package app.ui

import android.view.View

import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

class FavoriteCardLongClickListener(val instance: CardNumberFragment, val card: FavoriteCardItem) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        instance.mFavoriteCardBottomSheetDialogViewer.show(instance.items, card.number, card.name, card.color, cardAction = true)
        return true
    }
}
