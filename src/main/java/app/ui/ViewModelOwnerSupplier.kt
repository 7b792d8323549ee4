/*
 * Returns, depending on type, the hosting activity's ViewModelStore, its default CreationExtras or
 * its default ViewModelProvider factory, so that view models scoped to the activity can be
 * resolved from a CardNumberFragment.
 */
package app.ui

class ViewModelOwnerSupplier(
    val fragment: CardNumberFragment,
    val type: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Types 0 to 8 cycle through store, extras and factory, and any other type returns the
        // fragment itself. requireActivity throws if the fragment is not attached.
        when (type) {
            0 -> return fragment.requireActivity().viewModelStore
            1 -> return fragment.requireActivity().defaultViewModelCreationExtras
            2 -> return fragment.requireActivity().defaultViewModelProviderFactory
            3 -> return fragment.requireActivity().viewModelStore
            4 -> return fragment.requireActivity().defaultViewModelCreationExtras
            5 -> return fragment.requireActivity().defaultViewModelProviderFactory
            6 -> return fragment.requireActivity().viewModelStore
            7 -> return fragment.requireActivity().defaultViewModelCreationExtras
            8 -> return fragment.requireActivity().defaultViewModelProviderFactory
            else -> return fragment
        }
    }
}
