package app.drag

/**
 * A list whose rows can be tapped, dragged and swiped (ItemDragHelper drives it): which rows may
 * move, what a move, a swipe-delete and a tap do, and the swipe actions' sizes and indices.
 */
interface ItemDragCallback {
    val emptyList: List<Any>
    val maxSize: Int
    val rightActions: List<Int>
    val leftActions: List<Int>

    fun isSwipeEnabled(): Boolean

    fun canDrag(index: Int?): Boolean

    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onDelete(index: Int)

    fun onItemClick(position: Int)
}
