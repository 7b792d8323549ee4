package ru.cyvezo.transport.utils

/**
 * Wraps the HTML fragments the backend sends (banner texts, FAQ answers, info pages) into a page
 * for a WebView: UTF-8, scaled to the screen width, in the app's font and colours, with images kept
 * within the width. The fragment itself is not changed.
 */
object WebViewHelper {

    private const val BASE_STYLE =
        "body{margin:0;padding:8px;font-family:sans-serif;font-size:15px;color:#212121;background:transparent;}" +
            "img{max-width:100%;height:auto;}a{color:#1565C0;}"

    /** An info or FAQ text. */
    @JvmStatic
    fun formatHtmlData(html: String): String = page(html, "")

    /** A promo banner's text: centred, without the page margin. */
    @JvmStatic
    fun formatHtmlDataBanner(html: String): String = page(html, "body{padding:0;text-align:center;}")

    private fun page(html: String, extraStyle: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>$BASE_STYLE$extraStyle</style></head><body>$html</body></html>"
}
