/*
 * Supplies, on demand, one of the host activity's view-model objects for any Fragment, picked by
 * kind.
 */
package app.ui

import androidx.fragment.app.Fragment

class FragmentStoreSupplier(
    private val fragment: Fragment,
    private val kind: Int
) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? {
        // requireActivity throws if the fragment is unattached; kinds other than 0–2 return the
        // fragment itself.
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            2 -> fragment.requireActivity().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
