package app.util

/** The level a log line is written with (AppLogger.log's target when a line is not for a logger object). */
enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
