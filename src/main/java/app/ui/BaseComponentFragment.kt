/*
 * Wraps the fragment's context in a Hilt component context and triggers injection once. Both
 * onAttach overloads create the wrapper lazily through initComponentContext and then call inject,
 * which the injected flag limits to a single run. getContext returns that wrapper, or null while
 * the fragment is detached and contextReady is still false. The Activity overload also checks that
 * a repeated attach lands on the same activity the existing wrapper was built for.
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

abstract class BaseComponentFragment : DetailFragment() {

    var injected = false
    var componentContext: ContextWrapper? = null
    var contextReady = false

    final override fun getContext(): Context? {
        return if (super.getContext() == null && !contextReady) {
            null
        } else {
            initComponentContext()
            componentContext
        }
    }

    final override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val baseLayoutInflater = super.onGetLayoutInflater(savedInstanceState)
        return baseLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(baseLayoutInflater, this))
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentContext()
        inject()
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = componentContext
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) === activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not"
                        + " be retained."
        )
        initComponentContext()
        inject()
    }

    /**
     * The casts throw ClassCastException when the component is not a ReaderFragmentInjector or
     * this is not a ReaderFragment; the flag is set before them, so a failed cast is not retried
     * on the next attach.
     */
    final override fun inject() {
        if (!injected) {
            injected = true
            val injector = generatedComponent() as ReaderFragmentInjector
            this as ReaderFragment
            // resolve the component on first attach
            injector.javaClass
        }
    }

    fun initComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }
}
