package app.update

/** One event of an update flow (for example "updateStart.request") with its parameters. */
data class AnalyticsEvent(val name: String, val params: Map<String, String>)
