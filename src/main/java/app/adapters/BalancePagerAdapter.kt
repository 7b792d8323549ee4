package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.DateFormatSettings
import app.settings.FeatureFlags
import app.settings.SecureSettings
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus

/**
 * The balance page's pager (BalanceCardFragment): one page per sector of the card in [results], with
 * the sector's name, its balance and state, and its operations (CardOperationAdapter). [cache],
 * [isChecked], [extras] and [expDateStatus] are the card's state as the balance page has it;
 * [cardCode] is the virtual card's number, shown instead of the checked one. A tap on a page runs
 * balanceClickListener, a long tap balanceLongClickListener.
 */
class BalancePagerAdapter(
    val context: Context,
    val results: ArrayList<CardCheckResult>,
    val cache: HashMap<Any?, Any?>,
    val isChecked: Boolean,
    val extras: HashMap<String?, Any?>,
    val selectedIndex: Int,
    val expDateStatus: VirtualCardExpDateStatus,
    val cardCode: String
) : RecyclerView.Adapter<BalancePagerAdapter.PageHolder>() {

    var balanceClickListener: View.OnClickListener? = null
    var balanceLongClickListener: View.OnLongClickListener? = null

    /** A product's button on a page (its CardOperationItem): the product is bought. */
    var operationCallback: ((Any?) -> Any?)? = null

    /** "#.##" with '.' whatever the locale: 12345 kopecks print "123.45", 1200 print "12". */
    private val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sector: TextView = view.findViewById(R.id.balanceSector)
        val amount: TextView = view.findViewById(R.id.balanceAmount)
        val state: TextView = view.findViewById(R.id.balanceState)
        val operations: RecyclerView = view.findViewById(R.id.balanceOperations)
    }

    override fun getItemCount(): Int = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_balance_page, parent, false)
        view.setOnClickListener { balanceClickListener?.onClick(it) }
        view.setOnLongClickListener { balanceLongClickListener?.onLongClick(it) ?: false }
        return PageHolder(view).apply { operations.layoutManager = LinearLayoutManager(context) }
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val state = results[position].state
        holder.sector.text = FeatureFlags.getCardSectors().find { it.sector == state.sector }?.name ?: state.description ?: ""
        holder.amount.text = state.balance?.let { context.getString(R.string.balance_page_amount, amountFormat.format(it / 100f)) } ?: ""
        holder.state.text = listOfNotNull(
            context.getString(if (state.status == 1) R.string.balance_page_active else R.string.balance_page_blocked),
            state.description
        ).joinToString(" · ")
        val number = cardCode.ifEmpty { SecureSettings.formatMasked(state.number, false) }
        holder.operations.adapter = CardOperationAdapter(
            context as FragmentActivity, ArrayList<Any>(results[position].operations.orEmpty()), number,
            state.updated?.let { SecureSettings.reformatDate(it, DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat()) }
        ).apply { callback = operationCallback }
    }
}
