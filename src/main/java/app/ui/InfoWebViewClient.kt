package app.ui

import android.webkit.WebViewClient

/** The web client of the app's HTML pages (InfoFragment: kind 0); owner is the screen that shows the page. */
class InfoWebViewClient(val owner: Any, val kind: Int) : WebViewClient()
