/*
 * Wraps the fragment's context for Hilt and runs a one-time component lookup on attach. Both
 * onAttach overloads call initComponentContext before injectOnce, so the wrapper exists before the
 * component is fetched. getContext builds the same wrapper on demand and returns it.
 * onGetLayoutInflater clones the inflater into a fresh wrapper so that inflated views see that
 * context. The componentContext, contextRetained and injected flags make each step run once per
 * instance.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions

abstract class BaseInjectFragment : BaseFragment() {

    var componentContext: ContextWrapper? = null
    /**
     * Set from the Hilt flag check. When true, getContext keeps returning the wrapper even after
     * the base context has become null.
     */
    var contextRetained = false
    var injected = false

    final override fun injectOnce() {
        if (!injected) {
            injected = true
            val component = generatedComponent() as MapFragmentComponent
            this as MapFragment
            component.javaClass
        }
    }

    final override fun getContext(): Context? {
        if (super.getContext() == null && !contextRetained) {
            return null
        }
        initComponentContext()
        return componentContext
    }

    fun initComponentContext() {
        if (componentContext == null) {
            val context = super.getContext()
            componentContext = FragmentComponentManager.createContextWrapper(context, this)
            contextRetained = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentContext()
        injectOnce()
    }

    final override fun onGetLayoutInflater(bundle: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(bundle)
        val wrapper = FragmentComponentManager.createContextWrapper(inflater, this)
        return inflater.cloneInContext(wrapper)
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val comp = componentContext
        // A null wrapper means this is the first attach. Otherwise the wrapper's activity must
        // equal the new one, or checkState throws before the old wrapper would be reused.
        val same = comp == null || FragmentComponentManager.findActivity(comp) == activity
        Preconditions.checkState(
            same,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        initComponentContext()
        injectOnce()
    }
}
