package app.ui

import kotlinx.coroutines.flow.collectLatest

class OperationsListSubmitJob(
    private val fragment: OperationsListFragment
) {
    /**
     * This suspends for as long as the flow emits, until the caller's scope is cancelled.
     */
    suspend fun run() {
        val viewModel = fragment.viewModel
        val adapter = fragment.adapter

        // Every new paging data set replaces the one the adapter is still submitting
        val flow = viewModel.operationsPages
        flow.collectLatest(adapter::submitData)
    }
}
