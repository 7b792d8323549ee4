package app.ui

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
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

    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        lifecycleScope.launch {
            if (iconsShown) {
                inflater.inflate(R.menu.news_menu, menu)
                news = menu.findItem(R.id.news)
                newsNew = menu.findItem(R.id.newsnew)
            } else {
                news.isVisible = false
                newsNew.isVisible = false
            }
        }
    }
}
