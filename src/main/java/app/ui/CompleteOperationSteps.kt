package app.ui

import androidx.activity.OnBackPressedCallback

/** Back on a sheet, by kind. 3: the complete-operation sheet (target CompleteOperationBottomSheet) closes. */
class DialogBackPressedCallback(private val target: Any, private val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (kind) {
            3 -> (target as CompleteOperationBottomSheet).dismiss()
        }
    }
}

/**
 * After the complete-operation sheet of a sector ([slot]) closed with an operation still to write:
 * the balance page asks again whether operations of the card wait for it (200 ms and 15 s later).
 */
class CardOperationRunnable(private val host: BalanceCardFragment, private val slot: Int) : Runnable {
    constructor(slot: Int, host: BalanceCardFragment) : this(host, slot)

    override fun run() {
        host.cardInfoViewModel.checkSelectedCards()
    }
}
