/*
 * Supplies the host activity's view-model store, creation extras or factory for an
 * OperationsListFragment, picked by kind.
 */
package app.ui

class OperationsStoreSupplier(
    private val fragment: OperationsListFragment,
    private val kind: Int
) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? {
        // Kinds 3–5 match 0–2, and anything else yields the fragment.
        return when (kind) {
            0, 3 -> fragment.requireActivity().viewModelStore
            1, 4 -> fragment.requireActivity().defaultViewModelCreationExtras
            2, 5 -> fragment.requireActivity().defaultViewModelProviderFactory
            else -> fragment
        }
    }
}
