package screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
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
