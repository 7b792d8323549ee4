package main

import android.view.MenuItem
import com.google.android.material.navigation.NavigationBarView
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The bottom navigation's listener. A selection and a reselection both go to the activity's
 * onNavigationItemSelected, which does nothing for a tab that already shows its root page.
 */
class NavigationListener(private val activity: NewMainActivity) :
    NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean = activity.onNavigationItemSelected(item)

    override fun onNavigationItemReselected(item: MenuItem) {
        activity.onNavigationItemSelected(item)
    }
}
