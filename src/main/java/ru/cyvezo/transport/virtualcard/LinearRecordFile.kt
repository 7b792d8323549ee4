package ru.cyvezo.transport.virtualcard

/** A linear record file of the emulated card; READ RECORD n answers records[n - 1]. */
class LinearRecordFile(val records: List<ByteArray>) {
    override fun equals(other: Any?): Boolean =
        other is LinearRecordFile && records.size == other.records.size &&
            records.indices.all { records[it].contentEquals(other.records[it]) }

    override fun hashCode(): Int = records.fold(1) { h, r -> 31 * h + r.contentHashCode() }
}
