/*
 * Shows a plain page titled with the app name and three rows: the version name and code, the build
 * flavour, and whether the app is in offline or online mode. All of these are read once, when the
 * view is created.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.NewsMenuFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.R

/** Menu section 16: the app's name, version and store flavour. */
class AboutFragment : NewsMenuFragment() {

    /**
     * It is set in onCreateView, and reading it before the view exists throws.
     */
    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This makes the host call this fragment's options-menu callbacks.
        setHasOptionsMenu(true)
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.app_name)
        page.showStatus(null)
        page.showRows(
            listOf(
                getString(R.string.about_version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                getString(R.string.about_flavor_format, BuildConfig.FLAVOR),
                getString(R.string.about_mode_format, getString(if (App.offlineMode) R.string.about_mode_offline else R.string.about_mode_online))
            )
        )
        return page.root
    }
}
