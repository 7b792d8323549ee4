/*
 * Hands out the host activity's ViewModel store, default creation extras or default factory by
 * kind for a region-select fragment; other kinds return the fragment.
 */
package app.ui

import kotlin.jvm.internal.Lambda

class FragmentViewModelSupplierSecond(val fragment: RegionSelectFragment, val kind: Int) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            2 -> fragment.requireActivity().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
