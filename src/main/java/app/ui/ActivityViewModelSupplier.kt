/*
 * Supplies one part of the host activity's ViewModel setup when invoked: index 0 gives its store,
 * 1 its default creation extras, and any other value its default factory.
 */
package app.ui

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

class ActivityViewModelSupplier ( val fragment:Fragment, val index:Int   ):Lambda<Any?>(0),Function0<Any?>
{
    override fun invoke():Any?
    {
        return     when(index)
        {
            0->     fragment.requireActivity().viewModelStore
            1->     fragment.requireActivity().defaultViewModelCreationExtras
            else ->fragment.requireActivity()  .defaultViewModelProviderFactory

        }
    }}
