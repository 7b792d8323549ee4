/*
 * Routes updates from many live data sources of a card number screen to one handler, picking the
 * branch by the integer kind fixed at construction, so one class serves fourteen numbered sources
 * plus a fallback. Each branch casts the untyped value to the type that source carries. It then
 * pushes the value into the shared card info view model, changes views on the fragment, or
 * forwards it to the parent navigation fragment. Branches that open card details, report errors or
 * reset state call requireParentFragment and cast it, so the fragment must be attached and nested
 * in a CardNavigationFragment when those sources fire.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.background.CardNavigationFragment
import app.cards.CardReference
import app.errors.ErrorState
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.text.StringUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * Observes the card fragment's live data; [kind] selects which source is being handled.
 */
class CardFragmentObserver(@JvmField val fragment: CardNumberFragment, @JvmField val kind: Int) : Observer<Any?> {
    /**
     * Runs on every emission. A value of the wrong type for the kind throws, and kinds 3, 4, 5, 7,
     * 10, 12 and 13 also throw on null because they cast to a non-null type.
     */
    override fun onChanged(data: Any?) {
        when (kind) {
            0 -> {
                // Null or empty maps are ignored, so details open only once at least one card
                // result has arrived. Favorites fall back to an empty list when none are loaded
                // yet.
                val cardInfo = data as HashMap<*, *>?
                @Suppress("UNCHECKED_CAST")
                if (cardInfo != null && cardInfo.isNotEmpty()) {
                    fragment.sharedCardInfoViewModel.setCardInfo(cardInfo as HashMap<String, CardCheckResult>, fragment.favoriteCardsViewModel.favoriteCards.value ?: emptyList<FavoriteCardItem>())
                    (fragment.requireParentFragment() as CardNavigationFragment).showCardDetails(false)
                }
            }
            1 -> {
                // Handled like kind 0, but it also derives a title and visual info from the
                // virtual card data before opening details.
                val cardInfo = data as HashMap<*, *>?
                @Suppress("UNCHECKED_CAST")
                if (cardInfo != null && cardInfo.isNotEmpty()) {
                    fragment.sharedCardInfoViewModel.setCardInfo(cardInfo as HashMap<String, CardCheckResult>, fragment.favoriteCardsViewModel.favoriteCards.value ?: emptyList<FavoriteCardItem>())
                    try {
                        // Only the first entry's card number is used, so with several results the
                        // pick follows HashMap iteration order. Any failure in this block is
                        // swallowed by the outer catch, so details still open.
                        val entry = cardInfo.entries.first().value
                        val cardId = fragment.virtualCardViewModel.getCardId(entry.state.number)
                        fragment.sharedCardInfoViewModel.title = cardId ?: ""
                        val vm = fragment.sharedCardInfoViewModel
                        val vci = try {
                            // Missing visual info becomes an empty name with colour 0. Example:
                            // info with a null name, whose cardId maps to a profile, keeps
                            // info.color but takes the profile's name, or an empty name if no
                            // profile is found.
                            val info = fragment.virtualCardViewModel.visualInfo.value?.get(cardId) ?: VirtualCardVisualInfo("", 0)
                            if (info.name.isNullOrEmpty()) {
                                // Fall back to the name of the card's profile
                                val profileId = fragment.virtualCardViewModel.profileIds.value?.get(cardId)
                                val profile = fragment.virtualCardViewModel.profiles.value?.get(profileId)
                                VirtualCardVisualInfo(profile?.name ?: "", info.color)
                            } else {
                                info
                            }
                        } catch (_: Exception) {
                            VirtualCardVisualInfo("", 0)
                        }
                        vm.updateVisualInfo(vci, fragment.requireContext())
                    } catch (_: Exception) {
                    }
                    (fragment.requireParentFragment() as CardNavigationFragment).showCardDetails(false)
                }
            }
            2 -> {
                (data as CardReference?)?.let {
                    // Resets first so data from the previous card does not carry over, then stores
                    // the new reference and selects the active state.
                    fragment.sharedCardInfoViewModel.reset()
                    fragment.sharedCardInfoViewModel.cardRef = it
                    fragment.sharedCardInfoViewModel.selectedIndex = fragment.sharedCardInfoViewModel.stateActive
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                fragment.sharedCardInfoViewModel.operations = data as HashMap<String, ArrayList<UserOperations>>
            }
            // INVISIBLE keeps the action image's space in the layout, while kind 5 uses GONE so
            // the balance views collapse.
            4 -> fragment.imageAction.visibility = if (data as Boolean) View.VISIBLE else View.INVISIBLE
            5 -> {
                fragment.imageBalance.visibility = if (data as Boolean) View.VISIBLE else View.GONE
                fragment.buttonBalanceFrame.visibility = if (data) View.VISIBLE else View.GONE
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val favoriteCardItems = data as List<FavoriteCardItem>?
                fragment.sharedCardInfoViewModel.updateFavorite(favoriteCardItems ?: emptyList<FavoriteCardItem>())
                // Null becomes an empty list, and the rows are rebuilt from scratch on each
                // emission, so they always mirror the latest favorites.
                fragment.items = favoriteCardItems ?: emptyList<FavoriteCardItem>()
                fragment.favoriteList.removeAllViews()
                for (item in fragment.items) {
                    val inflater = fragment.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    // Inflated with no parent, so the row is attached only by the addView call at
                    // the end of the loop.
                    val rowView = inflater.inflate(R.layout.action_card_item, null)
                    val imageView = rowView.findViewById<FrameLayout>(R.id.imageView)
                    val title = rowView.findViewById<TextView>(R.id.title)
                    val textTitle = rowView.findViewById<TextView>(R.id.text_title)
                    val textNumber = rowView.findViewById<TextView>(R.id.text_number)
                    // Both labels get the same masked number. Which one is visible depends on
                    // whether the card has a name.
                    title.setText(SecureSettings.formatMasked(item.number, false))
                    textTitle.setText(SecureSettings.formatMasked(item.number, false))
                    textNumber.setText(try {
                        // Names over 20 characters are shortened. A null name throws on !!, and
                        // the catch leaves the text empty.
                        if (item.name!!.length > 20) StringUtils.truncate(20, item.name!!) else item.name
                    } catch (_: Exception) {
                        ""
                    })
                    if (item.name.isNullOrEmpty()) {
                        title.visibility = View.INVISIBLE
                        textNumber.visibility = View.INVISIBLE
                        textTitle.visibility = View.VISIBLE
                    }
                    else {
                        title.visibility = View.VISIBLE
                        textNumber.visibility = View.VISIBLE
                        textTitle.visibility = View.INVISIBLE
                    }
                    if (fragment.activity != null) {
                        imageView.background = DeviceUtils.createColorTile(item.color)
                    }
                    // Tapping a row runs card action 2 for that item, while a long press goes to a
                    // separate listener for the same item.
                    rowView.setOnClickListener(CardActionClickListener(2, fragment, item))
                    rowView.setOnLongClickListener(FavoriteCardLongClickListener(fragment, item))
                    fragment.favoriteList.addView(rowView)
                }
                try {
                    // After rebuilding, scrolls back to the top and moves focus to the card body;
                    // any failure here is ignored.
                    fragment.scrollView.fullScroll(View.FOCUS_UP)
                    fragment.cardBody.requestFocus()
                } catch (_: Exception) {}
            }
            7 -> {
                if (data as Boolean) {
                    fragment.loadIndicator.visibility = View.VISIBLE
                } else {
                    fragment.loadIndicator.visibility = View.GONE
                }
            }
            8, 9 -> {
                // Kinds 8 and 9 share handling: the card is marked checked only when the list
                // holds at least one entry.
                val cards = data as List<*>?
                fragment.sharedCardInfoViewModel.isChecked = !cards.isNullOrEmpty()
            }
            // Kind 10 requires a non-null error, while kind 11 skips null.
            10 -> {
                (fragment.requireParentFragment() as CardNavigationFragment).handleRequestError((data as ErrorState).reason)
            }
            11 -> {
                (data as ErrorState?)?.let { (fragment.requireParentFragment() as CardNavigationFragment).handleRequestError(it.reason) }
            }
            // Kinds 12 and 13 behave alike: true resets the card state through the parent, and
            // false stops loading and marks the number invalid.
            12 -> {
                if (data as Boolean) {
                    CardNavigationFragment.resetCardState(fragment.requireParentFragment() as CardNavigationFragment)
                } else {
                    (fragment.requireParentFragment() as CardNavigationFragment).stopLoading()
                    fragment.isNumberValid = false
                }
            }
            13 -> {
                if (data as Boolean) {
                    CardNavigationFragment.resetCardState(fragment.requireParentFragment() as CardNavigationFragment)
                } else {
                    (fragment.requireParentFragment() as CardNavigationFragment).stopLoading()
                    fragment.isNumberValid = false
                }
            }
            else -> {
                // Any other kind is treated as a cache map. Null or empty maps leave the existing
                // cache in place.
                val cache = data as HashMap<*, *>?
                if (cache != null && cache.isNotEmpty()) {
                    fragment.sharedCardInfoViewModel.cache = cache as HashMap<Any?, Any?>
                }
            }
        }
    }
}
