package app.ui

import android.view.View

class DismissingClickListener(
    private val dialog: CompleteOperationBottomSheet,
    private val operationCount: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The parent fragment must be a BalanceCardFragment, or this cast throws
        // ClassCastException.
        val cardHost = dialog.requireParentFragment() as BalanceCardFragment
        cardHost.openOperation(dialog.operation)
        dialog.dismiss()
    }
}
