/*
 * Lazily supplies the host activity's view model store (selector 0 or 3), its creation extras (1
 * or 4) or its default factory (any other value); requireActivity throws when the fragment is
 * detached, and T must match the chosen value.
 */
package app.ui

import androidx.fragment.app.Fragment

class FragmentActivityProvider<T>(
    private val fragment: Fragment,
    private val selector: Int
) : Function0<T> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T {
        return when (selector) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            2 -> fragment.requireActivity().defaultViewModelProviderFactory
            3 -> fragment.requireActivity().viewModelStore
            4 -> fragment.requireActivity().defaultViewModelCreationExtras
            else -> fragment.requireActivity().defaultViewModelProviderFactory
        } as T
    }
}
