package app.settings

/**
 * SimpleDateFormat patterns. The server sends dates as 14 digits ("20240131235959"), with
 * "00000000000000", "19700101000000" and "0" meaning no date; the screens show them as a date or
 * as a date and time.
 */
object DateFormatSettings {
    /**
     * Parses server dates: "20240131235959" is 31 Jan 2024, 23:59:59.
     */
    fun sourceFormat(): String = "yyyyMMddHHmmss"

    /**
     * A date on screen, such as an expiry date: "31.01.2024".
     */
    fun displayFormat(): String = "dd.MM.yyyy"

    /**
     * A date with its time on screen, such as a trip or a device access: "31.01.2024 23:59".
     */
    fun dateTimeFormat(): String = "dd.MM.yyyy HH:mm"
}
