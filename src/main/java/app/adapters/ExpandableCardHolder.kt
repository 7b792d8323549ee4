/*
 * Row holder for an expandable card list whose details area holds a WebView driven by a
 * PayWebViewClient built with the owning adapter. toggleDetails uses the details container's
 * visibility as the row's state. Opening adds the item to adapter.expanded, swaps the arrow icon,
 * shows the web view and scrolls the row to the top of the list. Closing reverses all of that
 * except the scroll.
 */
package app.adapters

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.App
import app.ui.PayWebViewClient
import ru.cyvezo.transport.R

class ExpandableCardHolder(val adapter: ExpandableCardsAdapter, view: View) : RecyclerView.ViewHolder(view)  {
    val titleView: TextView = view.findViewById<TextView>(R.id.tx_card_info_item_title)
    val  subtitleView: TextView = view.findViewById<TextView>(R.id.tx_card_info_item_subtitle)
    val arrowView: ImageView = view.findViewById<ImageView>(R.id.img_card_info_item_arrow)
    val  webView: WebView = view.findViewById<WebView>(R.id.inl_pay_wv_web)
    val detailsContainer: FrameLayout = view.findViewById<FrameLayout>(R.id.inl_pay_frame_webview)
    init{
        webView.setWebViewClient(PayWebViewClient(adapter, 6))
    }

    /**
     * position must index adapter.items, and adapter.mRecyclerView must use a LinearLayoutManager,
     * or the cast for the scroll throws.
     */
    fun toggleDetails(position: Int) {
        val holder = this
        if (holder.detailsContainer.visibility == View.GONE) {
            adapter.expanded.add(adapter.items[position])

            holder.arrowView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_icon_clear))
            holder.webView.visibility = View.VISIBLE
            holder.detailsContainer.visibility = View.VISIBLE

            (adapter.mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        } else {
            adapter.expanded.remove(adapter.items[position])
            holder.arrowView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_arow_down_n))
            holder.webView.visibility = View.GONE
            holder.detailsContainer.visibility = View.GONE
        }
    }
}
