package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.internal.GeneratedComponentManager
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.AppComponent

/**
 * Hilt's activity glue for FastPayActivity: its component (built from the application's graph on
 * first use) for the fragments it hosts, and the view-model factory that builds the app's view
 * models through that component.
 */
abstract class Hilt_FastPayActivity : BaseActivity(), GeneratedComponentManager<Any> {

    private val componentLock = Any()

    @Volatile
    private var component: ActivityComponent? = null

    override fun generatedComponent(): Any {
        if (component == null) {
            synchronized(componentLock) {
                if (component == null) {
                    val app = application as GeneratedComponentManager<*>
                    component = ActivityComponent(app.generatedComponent() as AppComponent)
                }
            }
        }
        return component!!
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)
}
