package app.ui

import android.view.View
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/**
 * The issue sheet's pay-method cards and pay button (CardActionClickListener kind 5 sets them):
 * kind 0 picks SBP (pay method 1), kind 1 the bank card (0), kind 2 issues the card.
 */
class VirtualCardContinueSheetClick(val sheet: VirtualCardContinueSheet, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> sheet.sharedViewModel.setPayMethod(1)
            1 -> sheet.sharedViewModel.setPayMethod(0)
            else -> sheet.issueCard()
        }
    }
}

// The sheet's view models as CardActionClickListener reads them (getter calls).
operator fun SharedVirtualCardIssueViewModel.invoke() = this
operator fun VirtualCardViewModel.invoke() = this
