package app.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater

abstract class BaseInjectFragment : BaseFragment() {

    var componentContext: Y0.k_2? = null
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
            componentContext = Y0.k_2(context, this)
            contextRetained = kotlin.jvm.internal.i_2.v(super.getContext())
        }
    }

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentContext()
        injectOnce()
    }

    final override fun onGetLayoutInflater(bundle: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(bundle)
        val wrapper = Y0.k_2(inflater, this)
        return inflater.cloneInContext(wrapper)
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val comp = componentContext
        val same = comp == null || Y0.f.b(comp) == activity
        a.c_2.d(
            same,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        initComponentContext()
        injectOnce()
    }
}
