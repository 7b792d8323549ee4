/*
 * Supplies the host activity's ViewModel store, creation extras or factory, chosen by index: 0 and
 * 3 give the store, 1 and 4 the extras, 2 and 5 the factory. Any other index returns the fragment
 * itself.
 */
package app.ui

class ActivityViewModelProvider(val fragment: ActivityHostFragment, val index: Int) : () -> Any? {

    override fun invoke(): Any? {
        return when (index) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            2 -> fragment.requireActivity().defaultViewModelProviderFactory
            3 -> fragment.requireActivity().viewModelStore
            4 -> fragment.requireActivity().defaultViewModelCreationExtras
            5 -> fragment.requireActivity().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
