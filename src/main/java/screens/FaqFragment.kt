/*
 * Shows a question list as a plain page in which tapping a question shows its answers just below
 * it. The questions and answers come from faqViewModel, which is shared with the activity, so this
 * screen loads them only when that model has none and no load is running. Any change to the
 * questions rebuilds the rows through showRows. opened remembers the one expanded question, and
 * each tap rebuilds the rows around it.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.FaqFragmentViewModel
import ru.cyvezo.transport.fragment.FaqViewModel

/**
 * The region's questions and answers (the menu's Questions row): the questions of [faqViewModel]
 * (loaded at the start, else here); a tapped question shows its answer under it. The list shows
 * while [viewModel]'s listVisibility is View.VISIBLE, i.e. while the FAQ feature is on.
 */
class FaqFragment : app.ui.NewsMenuFragment() {

    val viewModel: FaqFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val faqViewModel: FaqViewModel by activityViewModels()

    lateinit var page: PlainPage
    /**
     * At most one question is open; null means all are closed. The match is by text, so two
     * questions with the same text open and close together.
     */
    private var opened: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.faq_item_name)
        page.showStatus(null)
        setHasOptionsMenu(true)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.listVisibility.observe(viewLifecycleOwner) { page.list.visibility = it ?: View.GONE }
        faqViewModel.loading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        faqViewModel.questions.observe(viewLifecycleOwner) { showRows() }
        // This reuses a list the activity already loaded, and a load that is still running is not
        // started a second time.
        if (faqViewModel.questions.value.isNullOrEmpty() && faqViewModel.loading.value != true) faqViewModel.loadFaq()
    }

    private fun showRows() {
        val questions = faqViewModel.questions.value ?: emptyList()
        // Each row pairs its text with the question it toggles. Answer rows carry null, so a tap
        // on an answer is ignored.
        val rows = ArrayList<Pair<String, String?>>()
        for (question in questions) {
            rows.add(question to question)
            if (question == opened) {
                faqViewModel.answers.value?.get(question)?.forEach {
                    // Answers are HTML; they are shown as trimmed plain text.
                    rows.add(HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() to null)
                }
            }
        }
        page.showRows(rows.map { it.first }) { position ->
            val question = rows[position].second ?: return@showRows
            // A tap on the open question closes it. A tap on another one moves the opening there:
            // with A open, a tap on B hides A's answers and shows B's.
            opened = if (opened == question) null else question
            showRows()
        }
    }
}
