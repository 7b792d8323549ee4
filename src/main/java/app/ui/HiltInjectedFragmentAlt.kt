/*
 * Applies the same attach-time Hilt wiring to NewsMenuFragment subclasses, checked against
 * AltFragmentComponent and AltFragmentHost: the wrapper is made once, injection runs once, and
 * reattaching to another activity throws.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager

/**
 * Fragment base that wraps its context for the Hilt component and injects itself once.
 */
abstract class HiltInjectedFragmentAlt : NewsMenuFragment() {

    var componentContext: ContextWrapper? = null
    /**
     * Flipped before the casts, so a second onAttach call skips injection.
     */
    var injected = false
    /**
     * Taken from FragmentGetContextFix: when true, getContext returns the wrapper even while
     * super.getContext() is null.
     */
    var contextInjected = false

    final override fun injectOnce() {
        if (!injected) {
            injected = true
            // The casts check the component and this fragment's concrete type
            val component = generatedComponent() as AltFragmentComponent
            val fragment = this as AltFragmentHost
        }
    }

    final override fun getContext(): Context? {
        // Null only if there is no underlying context and the flag is false; otherwise the wrapper
        // is built lazily and returned.
        return if (super.getContext() == null && !contextInjected) {
            null
        } else {
            ensureComponentContext()
            componentContext
        }
    }

    fun ensureComponentContext() {
        if (componentContext == null) {
            // Created just once, from whatever context is present on the first call.
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjected = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        ensureComponentContext()
        injectOnce()
    }

    final override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Inflation then uses a wrapper around the inflater, so inflated views see the component
        // context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val componentContext = this.componentContext
        // Fails with IllegalStateException when an existing wrapper belongs to a different
        // activity than the one now attaching.
        check(componentContext == null || FragmentComponentManager.findActivity(componentContext) === activity) {
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        }
        ensureComponentContext()
        injectOnce()
    }
}
