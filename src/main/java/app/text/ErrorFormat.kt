package app.text

/** String building shared by log lines and store links. */
object ErrorFormat {

    /** [prefix] followed by [code], as in "error 133". */
    @JvmStatic
    fun format(code: Int, prefix: String): String = prefix + code

    /** A builder holding the three parts in order, for the caller to append more. */
    @JvmStatic
    fun build(first: String, second: String, third: String): StringBuilder =
        StringBuilder(first).append(second).append(third)
}
