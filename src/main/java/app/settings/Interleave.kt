package app.settings

/**
 * Joins two byte arrays by taking one byte of each in turn, starting with [first]: the inverse of splitting
 * key material into the bytes at even and at odd positions. The longer array's extra bytes follow at the end.
 */
fun interleave(first: ByteArray, second: ByteArray): ByteArray {
    val out = ByteArray(first.size + second.size)
    var i = 0
    for (index in 0 until maxOf(first.size, second.size)) {
        if (index < first.size) out[i++] = first[index]
        if (index < second.size) out[i++] = second[index]
    }
    return out
}
