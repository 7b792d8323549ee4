/*
 * Supplies the activity-scoped pieces a fragment's view-model lookup asks for, picked by an index
 * fixed at construction. Each call to invoke reads the value fresh from the fragment's current
 * activity, so the fragment must be attached when it is called.
 */
package app.ui

/**
 * delegate chooses the result on every invoke. Cases 0 to 20 each return the activity's view-model
 * store, default creation extras or default provider factory, and the same object can come back
 * from several indices. For example, 0, 3, 6, 9, 10, 15 and 18 all give the store. Any other index
 * returns the fragment itself.
 */
class ActivityViewModelLookup(
    private val fragment: ReaderFragment,
    private val delegate: Int
) : Function0<Any> {
    override fun invoke(): Any =
        when (delegate) {
            0 -> {
                // requireActivity throws IllegalStateException when the fragment has no activity,
                // so invoke can fail during any case from 0 to 20.
                fragment.requireActivity().viewModelStore
            }
            1 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            2 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            3 -> {
                fragment.requireActivity().viewModelStore
            }
            4 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            5 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            6 -> {
                fragment.requireActivity().viewModelStore
            }
            7 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            8 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            9 -> {
                fragment.requireActivity().viewModelStore
            }
            10 -> {
                fragment.requireActivity().viewModelStore
            }
            11 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            12 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            13 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            14 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            15 -> {
                fragment.requireActivity().viewModelStore
            }
            16 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            17 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            18 -> {
                fragment.requireActivity().viewModelStore
            }
            19 -> {
                fragment.requireActivity().defaultViewModelCreationExtras
            }
            20 -> {
                fragment.requireActivity().defaultViewModelProviderFactory
            }
            else -> {
                fragment
            }
        }
}
