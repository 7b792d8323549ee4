package app.text

object StringUtils {
    /**
     * Keeps the first maxLength characters; a shorter text comes back whole.
     */
    fun truncate(maxLength: Int, text: String): String = text.take(maxLength)

    /**
     * Case-sensitive, so "HTTP://a" does not start with "http://".
     */
    fun startsWith(text: String, prefix: String): Boolean = text.startsWith(prefix)
}
