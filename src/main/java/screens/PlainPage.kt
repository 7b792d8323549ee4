package screens

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import ru.cyvezo.transport.R

/**
 * The views of a plain screen (layout fragment_plain_list): a title, a status line, a progress
 * spinner, a list of text rows and one optional action button.
 */
class PlainPage(val root: View) {
    constructor(inflater: LayoutInflater, container: ViewGroup?) :
        this(inflater.inflate(R.layout.fragment_plain_list, container, false))

    val title: TextView = root.requireViewById(R.id.plain_title)
    val status: TextView = root.requireViewById(R.id.plain_status)
    val progress: ProgressBar = root.requireViewById(R.id.plain_progress)
    val list: ListView = root.requireViewById(R.id.plain_list)
    val action: Button = root.requireViewById(R.id.plain_action)

    /** Shows rows; a row click calls onClick with the row's position. */
    fun showRows(rows: List<String>, onClick: ((Int) -> Unit)? = null) {
        list.adapter = ArrayAdapter(root.context, android.R.layout.simple_list_item_1, rows)
        list.onItemClickListener = if (onClick == null) null else AdapterView.OnItemClickListener { _, _, position, _ -> onClick(position) }
    }

    /** A list of rows (a view model's pages, an adapter's rows) in place of the text rows, which it hides. */
    fun pagedList(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val view = RecyclerView(root.context)
        view.layoutManager = LinearLayoutManager(root.context)
        view.adapter = adapter
        (root as ViewGroup).addView(view, 3, list.layoutParams)
        list.visibility = View.GONE
        return view
    }

    /** Shows a status line; null or empty hides it. */
    fun showStatus(text: String?) {
        status.text = text ?: ""
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun showProgress(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** Shows the action button with a text; the click runs onClick. */
    fun showAction(text: String, onClick: () -> Unit) {
        action.text = text
        action.visibility = View.VISIBLE
        action.setOnClickListener { onClick() }
    }
}

/**
 * A list's rows as the pages come (submitData: a view model's pages, through paging's presenter):
 * [text] of each item; a row shown asks for the next page; a tap calls [onClick] with its item.
 */
class PagedRowsAdapter<T : Any>(private val text: (Context, T) -> String, private val onClick: (T) -> Unit) :
    RecyclerView.Adapter<PagedRowsAdapter.Row>() {

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    private val presenter = object : PagingDataPresenter<T>(Dispatchers.Main) {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = notifyDataSetChanged()
    }

    suspend fun submitData(data: PagingData<T>) = presenter.collectFrom(data)

    val loadStates: Flow<CombinedLoadStates?> get() = presenter.loadStateFlow

    fun snapshot() = presenter.snapshot()

    fun refresh() = presenter.refresh()

    override fun getItemCount() = presenter.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = presenter[position] ?: return
        holder.text.text = text(holder.text.context, item)
        holder.text.setOnClickListener { onClick(item) }
    }
}
