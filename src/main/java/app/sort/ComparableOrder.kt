/*
 * Comparator over Comparable values: order 0 compares a to b, and any other value compares b to a
 * for descending order. reversed returns the opposite shared instance instead of a new wrapper.
 */
package app.sort

class ComparableOrder(val order: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return if (order == 0) {
            (a as Comparable<Any>).compareTo(b)
        } else {
            (b as Comparable<Any>).compareTo(a)
        }
    }

    override fun reversed(): Comparator<Any> {
        // Any order other than 0 counts as reversed, so it maps back to NATURAL_ORDER.
        return if (order == 0) REVERSE_ORDER else NATURAL_ORDER
    }

    companion object {
        val NATURAL_ORDER = ComparableOrder(0)
        val REVERSE_ORDER = ComparableOrder(1)
    }
}
