package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/**
 * Base of the app's screens. It carries the part of Hilt's fragment glue they share: the
 * component of the host activity (so the host must be a Hilt activity such as NewMainActivity)
 * and the view-model factory that builds the app's view models with `by viewModels()`.
 * The subclasses that inject (HiltBaseFragment, HiltInjectedFragment, BaseInjectFragment …)
 * override the hooks [g] and [injectOnce] and call them from onAttach.
 *
 * [contentLayoutId] is the value the screens pass up; they inflate their own layout in
 * onCreateView, so it is not handed to Fragment's layout constructor.
 */
open class BaseFragment(val contentLayoutId: Int) : Fragment(), GeneratedComponentManager<Any> {

    constructor() : this(0)

    private val componentManagerLock = Any()

    @Volatile
    private var componentManager: FragmentComponentManager? = null

    override fun generatedComponent(): Any {
        if (componentManager == null) {
            synchronized(componentManagerLock) {
                if (componentManager == null) {
                    componentManager = FragmentComponentManager(this)
                }
            }
        }
        return componentManager!!.generatedComponent()
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    /** Injection hook of HiltBaseFragment; nothing to inject here. */
    open fun inject() {}

    /** Injection hook of HiltInjectedFragment(Alt) and BaseInjectFragment; nothing to inject here. */
    open fun injectOnce() {}
}

/** The same base under the name BalanceCardFragment uses. */
typealias BaseFragment2 = BaseFragment
