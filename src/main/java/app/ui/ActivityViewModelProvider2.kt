package app.ui

import androidx.fragment.app.Fragment

// Supplies the activity's ViewModel store, creation extras or factory, or the fragment itself, by index
class ActivityViewModelProvider2(val fragment: Fragment, val index: Int) : kotlin.jvm.internal.Lambda<Any>(0), () -> Any {
    /**
     * Indices 0–2 and 3–5 return the same three activity-scoped values, and any other index
     * returns the fragment. requireActivity throws if the fragment is detached.
     */
    override fun invoke(): Any {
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
