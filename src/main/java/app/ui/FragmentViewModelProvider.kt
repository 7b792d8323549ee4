/*
 * Supplies the host activity's ViewModel store, creation extras or factory for any Fragment,
 * chosen by an index from 0 to 26, and returns the fragment itself for any other index. Every
 * listed index resolves through requireActivity, so a ViewModel obtained this way is shared at
 * activity scope. The supplier must only be invoked while the fragment is attached, because
 * requireActivity throws IllegalStateException otherwise.
 */
package app.ui

import androidx.fragment.app.Fragment

class FragmentViewModelProvider(val fragment: Fragment, val index: Int) : () -> Any? {

    override fun invoke(): Any? {
        // The mapping mostly repeats store, extras and factory in groups of three, but not all the
        // way through. Indices 9 and 10 both give the store, and 19 and 20 give extras and factory
        // again right after 18. An index's role therefore can't be derived from its remainder: for
        // example, 13 mod 3 is 1, yet 13 gives the store.
        return when (index) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            2 -> fragment.requireActivity().defaultViewModelProviderFactory
            3 -> fragment.requireActivity().viewModelStore
            4 -> fragment.requireActivity().defaultViewModelCreationExtras
            5 -> fragment.requireActivity().defaultViewModelProviderFactory
            6 -> fragment.requireActivity().viewModelStore
            7 -> fragment.requireActivity().defaultViewModelCreationExtras
            8 -> fragment.requireActivity().defaultViewModelProviderFactory
            9 -> fragment.requireActivity().viewModelStore
            10 -> fragment.requireActivity().viewModelStore
            11 -> fragment.requireActivity().defaultViewModelCreationExtras
            12 -> fragment.requireActivity().defaultViewModelProviderFactory
            13 -> fragment.requireActivity().viewModelStore
            14 -> fragment.requireActivity().defaultViewModelCreationExtras
            15 -> fragment.requireActivity().defaultViewModelProviderFactory
            16 -> fragment.requireActivity().viewModelStore
            17 -> fragment.requireActivity().defaultViewModelCreationExtras
            18 -> fragment.requireActivity().defaultViewModelProviderFactory
            19 -> fragment.requireActivity().defaultViewModelCreationExtras
            20 -> fragment.requireActivity().defaultViewModelProviderFactory
            21 -> fragment.requireActivity().viewModelStore
            22 -> fragment.requireActivity().defaultViewModelCreationExtras
            23 -> fragment.requireActivity().defaultViewModelProviderFactory
            24 -> fragment.requireActivity().viewModelStore
            25 -> fragment.requireActivity().defaultViewModelCreationExtras
            26 -> fragment.requireActivity().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
