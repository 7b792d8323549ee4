package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.NewsMenuFragment
import app.ui.NewsRefreshCoroutine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.fragment.NewsFragmentViewModel
import ru.cyvezo.transport.fragment.NewsListFragmentViewModel

/**
 * The news (a push's "nid", a news link, the news icons, the menu's News row): the region's news,
 * newest first, unread ones marked, paged by [listViewModel] (NewsListFragmentViewModel's pager over
 * the backend's pages, kept in Room); an item opens with its text and is then read, which refreshes
 * the news icons. newsId > 0 opens that item at once. The open item lives in [viewModel].
 */
class NewsFragment(val newsId: Int = 0) : NewsMenuFragment() {

    val viewModel: NewsFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val listViewModel: NewsListFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    val adapter = PagedRowsAdapter<NewsInfo>({ context, item ->
        (if (item.read) "" else context.getString(R.string.news_unread_mark)) + item.title
    }) { openItem(it.id) }

    lateinit var page: PlainPage
    lateinit var list: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        list = page.pagedList(adapter)
        hideNewsIcons()
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.newsStatus.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        if (newsId > 0) {
            openItem(newsId)
            return
        }
        viewLifecycleOwner.lifecycleScope.launch { listViewModel.newsPages.collectLatest(adapter::submitData) }
        viewLifecycleOwner.lifecycleScope.launch {
            adapter.loadStates.collect { states ->
                if (states == null || viewModel.newsDetail.value != null) return@collect
                val refresh = states.refresh
                page.showProgress(refresh is LoadState.Loading)
                page.showStatus(if (refresh is LoadState.Error) getString(R.string.plain_load_failed)
                    else if (refresh is LoadState.NotLoading && adapter.itemCount == 0) getString(R.string.news_empty) else null)
            }
        }
        showList()
    }

    private fun showList() {
        viewModel.newsDetail.value = null
        page.title.text = getString(R.string.news_item_name)
        page.showStatus(null)
        page.list.visibility = View.GONE
        list.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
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
            adapter.snapshot().items.firstOrNull { it.id == id }?.setRead(true)
            refreshNewsIcons()
            page.title.text = item.title
            page.showStatus(HtmlCompat.fromHtml(item.description ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim())
            list.visibility = View.GONE
            page.list.visibility = View.VISIBLE
            page.showRows(listOf(SecureSettings.reformatDate(item.created ?: "", DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat())))
        }
    }

    /** Back from an item opened from the list returns to the list; otherwise to the default tab. */
    fun handleBack() {
        if (viewModel.newsDetail.value != null && newsId <= 0) showList() else (activity as? NewMainActivity)?.openDefaultTab()
    }
}
