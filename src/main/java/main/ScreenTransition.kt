package main

import android.view.View
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The steps the main activity takes before it puts a menu screen into its content container, as
 * in its own show* methods: the default toolbar, no colored background, no sheets or dialogs, the
 * pending screen change done; then the fragment replaces the content with a fade and the toolbar
 * gets the screen's title.
 */
internal fun NewMainActivity.openMenuScreen(fragment: Fragment, tag: String, title: String) {
    updateTheme(themeHome)
    blueBG.visibility = View.GONE
    dismissBottomSheets()
    prepareScreenChange()
    if (drawerBottomSheet?.isVisible == true) {
        drawerBottomSheet!!.dismiss()
    }
    try {
        closeDialogs()
    } catch (_: Exception) {
    }
    val ft = supportFragmentManager.beginTransaction()
    ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
    ft.replace(R.id.fragment_container, fragment, tag)
    ft.commit()
    setHomeAsUpEnabled(false)
    setToolbarTitle(title)
}
