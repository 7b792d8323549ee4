package app.adapters

/** The owner of ServiceViewHolder's rows: a tapped row hands its item to callback. */
interface FavoriteClickListener {
    val items: List<*>
    val callback: ((Any?) -> Any?)?
}
