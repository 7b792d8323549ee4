package app.ui

import androidx.recyclerview.widget.ItemTouchHelper

/** The owner of the virtual-card wallet list: the drag helper its rows start drags on. */
interface CardStore {
    val itemTouchHelper: ItemTouchHelper
}

/** A move in that list: the keys of the two rows. */
typealias OnItemMovedListener = (Any?, Any?) -> Unit

/** The favourites list's listeners: a card, or the new order of card numbers. */
typealias ListCallback = (Any?) -> Unit
