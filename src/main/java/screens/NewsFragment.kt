package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.NewsMenuFragment
import app.ui.NewsRefreshCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.fragment.NewsFragmentViewModel
import ru.cyvezo.transport.fragment.NewsViewModel

/**
 * The news (a push's "nid", a news link, the news icons, the menu's News row): the region's news,
 * newest first, a page at a time, unread ones marked; an item opens with its text and is then
 * read, which refreshes the news icons. newsId > 0 opens that item at once. The list and the open
 * item live in [viewModel]; the first page is the one NewsViewModel loaded at the start.
 */
class NewsFragment(val newsId: Int = 0) : NewsMenuFragment() {

    val viewModel: NewsFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val newsViewModel: NewsViewModel by activityViewModels()

    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        hideNewsIcons()
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.newsStatus.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        if (newsId > 0) openItem(newsId) else showList()
    }

    @Suppress("UNCHECKED_CAST")
    private val items: List<NewsInfo>
        get() = viewModel.newsList.value as List<NewsInfo>? ?: emptyList()

    private fun showList() {
        viewModel.newsDetail.value = null
        page.title.text = getString(R.string.news_item_name)
        if (viewModel.newsList.value == null) viewModel.newsList.value = newsViewModel.news.value
        if (viewModel.newsList.value == null) loadPage(0)
        val list = items
        page.showStatus(if (list.isEmpty()) getString(R.string.news_empty) else null)
        page.showRows(list.map { (if (it.read) "" else getString(R.string.news_unread_mark)) + it.title }) { openItem(list[it].id) }
        // A full page means the backend may have more.
        if (list.isNotEmpty() && list.size % NewsRefreshCoroutine.PAGE_SIZE == 0) {
            page.showAction(getString(R.string.news_more)) { loadPage(list.size / NewsRefreshCoroutine.PAGE_SIZE) }
        } else {
            page.action.visibility = View.GONE
        }
    }

    private fun loadPage(number: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.newsStatus.value = true
            try {
                viewModel.newsList.value = items + NewsRefreshCoroutine.loadNewsPage(viewModel.cityExport, number)
            } catch (e: Exception) {
                page.showStatus(getString(R.string.plain_load_failed))
            }
            viewModel.newsStatus.value = false
            if (viewModel.newsDetail.value == null) showList()
        }
    }

    /** The item with its text; it is marked read here and in Room, and the news icons are refreshed. */
    private fun openItem(id: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.newsStatus.value = true
            val item = try {
                viewModel.cityExport.news.getNews(id)
            } catch (e: Exception) {
                null
            }
            viewModel.newsStatus.value = false
            if (item == null) {
                page.showStatus(getString(R.string.plain_load_failed))
                return@launch
            }
            viewModel.newsDetail.value = item
            NewsRefreshCoroutine.markRead(id)
            items.firstOrNull { it.id == id }?.setRead(true)
            refreshNewsIcons()
            page.title.text = item.title
            page.showStatus(HtmlCompat.fromHtml(item.description ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim())
            page.showRows(listOf(item.created))
            page.action.visibility = View.GONE
        }
    }

    /** Back from an item opened from the list returns to the list; otherwise to the default tab. */
    fun handleBack() {
        if (viewModel.newsDetail.value != null && newsId <= 0) showList() else (activity as? NewMainActivity)?.openDefaultTab()
    }
}
