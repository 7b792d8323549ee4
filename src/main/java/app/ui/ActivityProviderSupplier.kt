/*
 * Supplies the host activity's ViewModel store (kind 0), default creation extras (kind 1) or
 * default factory (other kinds), looked up on each invoke through requireActivity.
 */
package app.ui

import kotlin.jvm.internal.Lambda

class ActivityProviderSupplier(val fragment: PayIssueFragment, val kind: Int) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any {
        val fragment = this.fragment
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            else -> fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
}
