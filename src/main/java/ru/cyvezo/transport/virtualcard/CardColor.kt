package ru.cyvezo.transport.virtualcard

/**
 * A card colour as the worker keeps it ("card-color-<id>", Gson JSON): artwork is a hex colour
 * without '#' or Base64 image data, default the hex colour used when the artwork cannot be shown,
 * updated the server's change stamp compared before a colour is fetched again.
 */
data class CardColor(
    val id: Int,
    @get:JvmName("artwork") val artwork: String? = null,
    @get:JvmName("defaultColor") val default: String = "",
    val updated: String = "",
) {
    /** Getter-style reads (CardProfileAdapter, Java callers); a missing artwork reads as "". */
    fun getArtwork(): String = artwork ?: ""
    fun getDefault(): String = default
}
