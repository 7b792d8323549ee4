package app.ui

import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** The web client of an info page (kind 0: InfoFragment's page of the region's information). */
class InfoWebViewClient(val fragment: Fragment, val kind: Int) : WebViewClient()
