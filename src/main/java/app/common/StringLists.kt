package app.common

/** The "|"-joined lists the virtual-card settings keep (user set, selection). */
object StringLists {
    /** The entries of a stored list; an empty string holds none. */
    fun parse(joined: String): List<String> = if (joined.isEmpty()) emptyList() else joined.split("|")
}
