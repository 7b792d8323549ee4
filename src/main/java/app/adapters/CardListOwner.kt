package app.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.ui.BaseFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import screens.PlainPage

/** The user's favourite cards (the profile menu's entry): a card opens the Card tab. */
class CardListOwner : BaseFragment() {

    val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()

    /** The drag helper of the favourites list (FavoriteCardsAdapter's rows start drags on it). */
    lateinit var itemTouchHelper: androidx.recyclerview.widget.ItemTouchHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = PlainPage(inflater, container)
        page.title.visibility = View.GONE
        favoriteCardsViewModel.favoriteCards.observe(viewLifecycleOwner) { cards ->
            val items = cards.orEmpty().filterIsInstance<FavoriteCardItem>()
            page.showRows(items.map { listOfNotNull(it.name, it.number).joinToString("  ") }) { onCardClick(items[it]) }
        }
        return page.root
    }

    fun onCardClick(card: FavoriteCardItem) {
        (activity as? NewMainActivity)?.selectTransportTab()
    }
}
