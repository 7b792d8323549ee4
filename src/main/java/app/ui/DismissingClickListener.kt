package app.ui

import android.view.View

class DismissingClickListener(
    private val dialog: CompleteOperationDialog,
    private val operationCount: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The parent fragment must be a CardBalanceFragment, or this cast throws
        // ClassCastException.
        val cardHost = dialog.requireParentFragment() as CardBalanceFragment
        cardHost.openOperation(dialog.operation)
        dialog.dismiss()
    }
}
