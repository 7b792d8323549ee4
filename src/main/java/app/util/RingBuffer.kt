package app.util

/**
 * The last [capacity] lines of a log (the BLE scanner keeps its recent scan messages for the
 * developer panel): adding to a full buffer drops the oldest line.
 */
class RingBuffer(val capacity: Int) {

    private val lines = ArrayDeque<String>(capacity)

    @Synchronized
    fun add(line: String) {
        if (capacity <= 0) return
        if (lines.size == capacity) lines.removeFirst()
        lines.addLast(line)
    }

    /** The lines, oldest first. */
    @Synchronized
    fun toList(): List<String> = lines.toList()

    @Synchronized
    fun clear() {
        lines.clear()
    }

    val size: Int
        @Synchronized get() = lines.size
}
