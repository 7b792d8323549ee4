/*
 * Gives the fragment a Hilt component context and injects it once. getContext builds the wrapper
 * lazily from the host context and returns null before attach unless contextWrapped is set. Both
 * onAttach overloads build the wrapper and then inject; the Activity overload first checks that a
 * repeated attach uses the same activity. Layout inflaters are cloned into a wrapped context so
 * that inflated views also see the component.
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

abstract class HiltBaseFragment() : NewsMenuFragment() {
    var contextWrapper: ContextWrapper? = null
    var injected = false
    var contextWrapped = false

    final override fun getContext(): Context? {
        // Null only while there is no host context and contextWrapped is false; once
        // contextWrapped is true, the cached wrapper is returned even after detach.
        if (super.context == null && !contextWrapped) {
            return null
        }
        initContextWrapper()
        return contextWrapper
    }

    fun initContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.context, this)
            contextWrapped = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.context)
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        initContextWrapper()
        inject()
    }

    final override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = contextWrapper
        // Fails when an existing wrapper belongs to a different activity.
        Preconditions.checkState(
            wrapper == null
                    || FragmentComponentManager.findActivity(wrapper) === activity,
            (
                    "onAttach called multiple times with different Context! "
                            + "Hilt Fragments should not be retained."
                    )
        )
        initContextWrapper()
        inject()
    }

    final override fun inject() {
        // Both onAttach overloads call this, so the flag limits injection to a single run.
        if (!injected) {
            injected = true
            (generatedComponent() as FragmentComponent).injectTransportCardChildFragment(this as TransportCardChildFragment)
        }
    }
}
