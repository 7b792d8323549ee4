package ru.cyvezo.transport.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel

/**
 * The card screen's number page: a card number is typed or scanned and checked, and the state of
 * each sector the card has is shown under it.
 */
class TransportCardNumberFragment : Fragment() {

    val viewModel: CardBalanceFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /**
     * The number field (an EditText). Typed as TextView so that the activity can set any text, a
     * scanned number for example.
     */
    lateinit var cardNumberEditText: TextView
    lateinit var checkButton: Button
    lateinit var scanButton: Button
    lateinit var resultView: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_transport_card_number, container, false)
        cardNumberEditText = view.requireViewById(R.id.transport_card_number)
        checkButton = view.requireViewById(R.id.transport_card_check)
        scanButton = view.requireViewById(R.id.transport_card_scan)
        resultView = view.requireViewById(R.id.transport_card_result)
        progress = view.requireViewById(R.id.transport_card_progress)
        checkButton.setOnClickListener {
            val number = cardNumberEditText.text.toString().filter { it.isDigit() }
            if (number.isNotEmpty()) viewModel.checkCard(number)
        }
        // Mode 0 is the card-number scan: the activity puts the result into the number field.
        scanButton.setOnClickListener { (activity as? NewMainActivity)?.openScanner(0) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.isLoading.observe(viewLifecycleOwner) { progress.visibility = if (it == true) View.VISIBLE else View.GONE }
        viewModel.error.observe(viewLifecycleOwner) { if (it != null) resultView.text = getString(R.string.transport_card_not_found) }
        viewModel.checkResult.observe(viewLifecycleOwner) { result ->
            if (result == null) return@observe
            // One line per sector; the balance comes in kopecks, status 1 is an active sector.
            resultView.text = result.entries.sortedBy { it.key }.joinToString("\n") { (sector, check) ->
                val state = check.state
                val balance = state.balance?.let { getString(R.string.home_operation_amount_format, it / 100, it % 100) } ?: ""
                val status = getString(if (state.status == 1) R.string.transport_card_active else R.string.transport_card_blocked)
                listOf(getString(R.string.transport_card_sector_format, sector), balance, status, state.description ?: "")
                    .filter { it.isNotEmpty() }.joinToString("  ")
            }
        }
    }
}
