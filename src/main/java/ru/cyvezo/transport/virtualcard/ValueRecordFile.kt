package ru.cyvezo.transport.virtualcard

/** The value record file (VRF, 5F03) of the emulated card, kept and answered as one block of bytes. */
class ValueRecordFile(val data: ByteArray) {
    override fun equals(other: Any?): Boolean = other is ValueRecordFile && data.contentEquals(other.data)
    override fun hashCode(): Int = data.contentHashCode()
}
