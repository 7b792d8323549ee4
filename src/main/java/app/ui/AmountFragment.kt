package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

/**
 * The amount page of the card screen (its optionsFragment, which AmountSelectionCoroutine opens)
 * for a product with a range of amounts: the product, the amounts it takes and the field for the
 * amount to pay. The keyboard's Done on the field (EditorActionHandler mode 0) and the button (ViewClickListener
 * kind 0, which sends Done) check the amount against minAmount and hand it on through
 * viewModel.amount, unless one is being submitted (submitting) or the page loads (isLoading).
 */
class AmountFragment : Fragment() {

    val viewModel: SharedCardInfoViewModel by activityViewModels()

    lateinit var amountEditText: EditText

    /** The least amount the product takes, in kopecks. */
    var minAmount = 0
    var submitting = false
    var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_amount, container, false)
        amountEditText = view.findViewById(R.id.amountEditText)
        val operation = viewModel.operation
        minAmount = operation?.min ?: 0
        view.findViewById<TextView>(R.id.amountTitle).text = operation?.description ?: ""
        val format = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
        view.findViewById<TextView>(R.id.amountLimits).text =
            getString(R.string.amount_limits, format.format(minAmount / 100f), format.format((operation?.max ?: 0) / 100f))
        amountEditText.setOnEditorActionListener(EditorActionHandler(this, 0))
        view.findViewById<View>(R.id.amountButton).setOnClickListener(ViewClickListener(this, 0))
        return view
    }
}
