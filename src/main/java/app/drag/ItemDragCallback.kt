package app.drag

/**
 * A list whose rows can be tapped, dragged and swiped (ItemDragHelper drives it): which rows may
 * move, what a move, a swipe-delete and a tap do, and the swipe actions' sizes and indices.
 * The virtual-card list (CardListAdapter) names the same members otherwise; each name reads the
 * other, and a list implements one set.
 */
interface ItemDragCallback {
    val emptyList: List<Any> get() = getSelectableIndices()
    val maxSize: Int get() = getPreferredSize()
    val rightActions: List<Int> get() = getActiveIndices()
    val leftActions: List<Int> get() = getAllIndices()
    fun isSwipeEnabled(): Boolean = isLongPressDragEnabled()
    fun canDrag(index: Int?): Boolean = canDragItem(index)
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean = onItemMoved(fromPosition, toPosition)
    fun onDelete(index: Int): Unit = onItemChanged(index)
    fun onItemClick(position: Int): Unit = onItemSelected(position)

    @Suppress("UNCHECKED_CAST")
    fun getSelectableIndices(): List<Int> = emptyList as List<Int>
    fun getPreferredSize(): Int = maxSize
    fun getActiveIndices(): List<Int> = rightActions
    fun getAllIndices(): List<Int> = leftActions
    fun isLongPressDragEnabled(): Boolean = isSwipeEnabled()
    fun canDragItem(position: Int?): Boolean = canDrag(position)
    fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean = onItemMove(fromPosition, toPosition)
    fun onItemChanged(position: Int): Unit = onDelete(position)
    fun onItemSelected(position: Int): Unit = onItemClick(position)
}
