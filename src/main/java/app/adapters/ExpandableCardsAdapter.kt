package app.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * The rows of card information that open their page in place (ExpandableCardHolder): the rows'
 * items, those expanded, and the list that shows them. Nothing in this version lists such rows.
 */
class ExpandableCardsAdapter(val items: List<Any?>, val mRecyclerView: RecyclerView) {
    val expanded = HashSet<Any?>()
}
