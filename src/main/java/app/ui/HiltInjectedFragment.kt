/*
 * Gives a NewsMenuFragment subclass a Hilt-wrapped context and one injection pass: either onAttach
 * overload creates the wrapper and calls injectOnce, getContext and the inflater hand out wrapped
 * contexts, and reattaching to another activity fails.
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
abstract class HiltInjectedFragment : NewsMenuFragment() {

    var componentContext: ContextWrapper? = null
    /**
     * Set before the casts, so injection is attempted at most once even though both onAttach
     * overloads call it.
     */
    var injected = false
    /**
     * When true, getContext keeps returning the wrapper even after super.getContext() becomes
     * null.
     */
    var contextInjected = false

    final override fun injectOnce() {
        if (!injected) {
            injected = true
            // The casts check the component and this fragment's concrete type
            val component = generatedComponent() as FragmentComponent
            val fragment = this as MenuFragment
        }
    }

    final override fun getContext(): Context? {
        // Returns null only when there is no underlying context and the flag is false; otherwise
        // the wrapper is built once, from the context present at first use, and reused.
        return if (super.getContext() == null && !contextInjected) null else {
            ensureComponentContext()
            componentContext
        }
    }

    fun ensureComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjected = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        this.ensureComponentContext()
        injectOnce()
    }

    final override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Cloning with a wrapper gives views inflated by this fragment the component context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val componentContext = this.componentContext
        // With no wrapper yet, any activity passes; otherwise the wrapper's activity must be this
        // one, or IllegalStateException is thrown.
        check(componentContext == null || FragmentComponentManager.findActivity(componentContext) === activity) {
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        }
        this.ensureComponentContext()
        injectOnce()
    }
}
