package app.ui

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/**
 * Base of the app's bottom sheets (through BottomSheetFragment), with the part of Hilt's fragment
 * glue they share: the host activity's component and the view-model factory. The sheets with
 * their own glue override one of the injection hooks and call it from onAttach.
 */
open class BaseBottomSheetFragment : BottomSheetDialogFragment(), GeneratedComponentManager<Any> {

    /** The view a sheet pads by the bottom system-bar inset. */
    lateinit var bottomInsetView: View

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

    /** Injection hooks of the sheets' glue; nothing to inject here. */
    open fun inject() {}

    open fun injectDependencies() {}

    open fun injectFragmentComponent() {}
}
