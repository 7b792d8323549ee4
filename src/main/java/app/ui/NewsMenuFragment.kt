package app.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.NewsIconsViewModel

open class NewsMenuFragment : BaseFragment() {

    lateinit var news: MenuItem
    lateinit var newsNew: MenuItem
    private val viewModel: NewsIconsViewModel by activityViewModels()

    var iconsShown = true

    fun hideNewsIcons() {
        iconsShown = false
        try {
            news.isVisible = false
            newsNew.isVisible = false
        } catch (e: Exception) {
        }
    }

    fun refreshNewsIcons() {
        val value = viewModel
        value.viewModelScope.launch {
            value.refreshNewsIcons()
        }
    }

    /** Either news icon opens the news list. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.news && item.itemId != R.id.newsnew) return super.onOptionsItemSelected(item)
        (activity as? NewMainActivity)?.openNotification(0)
        return true
    }

    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        lifecycleScope.launch {
            if (iconsShown) {
                inflater.inflate(R.menu.news_menu, menu)
                news = menu.findItem(R.id.news)
                newsNew = menu.findItem(R.id.newsnew)
                // One of the two icons shows: the "new" one while there is unread news.
                viewModel.hasNew.removeObservers(this@NewsMenuFragment)
                viewModel.hasNew.observe(this@NewsMenuFragment) { hasNew ->
                    news.isVisible = iconsShown && hasNew != true
                    newsNew.isVisible = iconsShown && hasNew == true
                }
            } else {
                news.isVisible = false
                newsNew.isVisible = false
            }
        }
    }
}
