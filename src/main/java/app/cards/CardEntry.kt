package app.cards

import ru.cyvezo.transport.virtualcard.CardProfile

/**
 * A card of the widget set-up list (CardListFragment, CardListAdapter2 type 3): its number, the
 * name and colour the user gave it, its profile, and its sectors.
 */
class CardEntry(
    val number: String,
    val alias: String?,
    val color: String?,
    val profile: CardProfile?,
    val sectors: List<Any?>,
) {
    val cardNumber get() = number
}
