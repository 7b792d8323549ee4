/*
 * Routes a click on one VirtualCardAdapter item: a non-empty text whose item has status 200 and is
 * not marked activated goes to onSettingsClick, and anything else passes the text to onCardClick.
 */
package app.adapters

import android.view.View

class ItemClickListener(
    val text: String?,
    val adapter: VirtualCardAdapter,
    val position: Int,
    val index: Int
) : View.OnClickListener {
    // Every index variant runs the same handling.
    override fun onClick(v: View?) {
        if (!text.isNullOrEmpty()) {
            if ((adapter.statusCodes[adapter.itemList[position]] == 200) && (adapter.activatedMap[adapter.itemList[position]] != true)) {
                adapter.onSettingsClick?.invoke(adapter.itemList[position])
                return
            }
        }
        adapter.onCardClick?.invoke(text)
    }
}
