/*
 * Holds one tag-length-value record as three raw byte arrays and gives it content-based equality,
 * so entries with the same bytes are equal and hash alike.
 */
package app.settings

class TlvEntry(
    val tag: ByteArray,
    val length: ByteArray,
    val value: ByteArray,
) {
    // Arrays are compared by content here, matching the hash.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TlvEntry) return false
        if (!tag.contentEquals(other.tag)) return false
        if (!length.contentEquals(other.length)) return false
        if (!value.contentEquals(other.value)) return false
        return true
    }

    /**
     * Folds the content hashes in field order with a factor of 31, so entries that are equal
     * always get the same hash.
     */
    override fun hashCode(): Int {
        var result = tag.contentHashCode()
        result = 31 * result + length.contentHashCode()
        result = 31 * result + value.contentHashCode()
        return result
    }

    /**
     * Prints array contents.
     */
    override fun toString(): String {
        return "TLV(tag=${tag.contentToString()}, len=${length.contentToString()}, value=${value.contentToString()})"
    }
}
