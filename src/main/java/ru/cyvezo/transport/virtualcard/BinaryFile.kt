package ru.cyvezo.transport.virtualcard

/** A transparent (binary) elementary file of the emulated card: its whole content. */
class BinaryFile(val data: ByteArray) {
    override fun equals(other: Any?): Boolean = other is BinaryFile && data.contentEquals(other.data)
    override fun hashCode(): Int = data.contentHashCode()
}
