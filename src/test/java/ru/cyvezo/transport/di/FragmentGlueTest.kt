/*
 * Checks the fragment glue on a Hilt activity. A fragment added to HostActivity takes its
 * component from the activity, and that component leads back to the app's graph. View models are
 * built by Hilt's factory. GlueFragment injects in onAttach, so its cityExport is set once
 * commitNow returns. PlainViewModel has no place in the graph and shows how the factory handles
 * such classes.
 */
package ru.cyvezo.transport.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ui.BaseFragment
import app.ui.FragmentComponent
import app.ui.LanguageBottomSheetInjector
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.activity.Hilt_NewMainActivity
import ru.cyvezo.transport.activity.SignupFragmentViewModel

/** A screen on the app's fragment glue that injects one member the way the glue does, on attach. */
class GlueFragment : BaseFragment() {
    /**
     * Set by injectOnce during onAttach; reading it before the fragment is attached throws.
     */
    lateinit var cityExport: CityExport

    override fun injectOnce() {
        // The fragment's component must be an ActivityComponent, or the cast throws during attach;
        // the CityExport comes from the app graph reached through it.
        cityExport = (generatedComponent() as ActivityComponent).appComponent.cityExportProvider.get()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs after super.onAttach, so the fragment is already attached to its activity when its
        // component is read.
        injectOnce()
    }
}

/**
 * A concrete subclass of the generated Hilt activity, so Robolectric has an activity it can build.
 */
class HostActivity : Hilt_NewMainActivity()

/**
 * A view model with no dependencies and no Hilt binding.
 */
class PlainViewModel : ViewModel()

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class FragmentGlueTest {

    @Test
    fun fragmentOnTheGlueGetsItsMembersFromTheActivityComponent() {
        val app = RuntimeEnvironment.getApplication() as App
        // setup() takes the activity through creation, start and resume, so fragments can be added
        // to it.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = GlueFragment()
        // commitNow runs the add synchronously, so onAttach and the injection have finished before
        // the asserts.
        activity.supportFragmentManager.beginTransaction().add(fragment, "glue").commitNow()

        val component = fragment.generatedComponent() as ActivityComponent
        // The fragment shares its activity's component rather than building its own.
        assertSame(activity.generatedComponent(), component)
        assertSame(app.component, component.appComponent)
        // The fragment received the same CityExport the app graph provides.
        assertSame(app.component.cityExportProvider.get(), fragment.cityExport)
        // The casts of the screens' glue hold.
        assertTrue(component is FragmentComponent && component is LanguageBottomSheetInjector)
    }

    @Test
    fun viewModelsGoThroughHiltsFactory() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = GlueFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "glue").commitNow()

        // The factory is checked on both the activity and the fragment, so either one can serve as
        // the owner.
        assertTrue(activity.defaultViewModelProviderFactory is HiltViewModelFactory)
        assertTrue(fragment.defaultViewModelProviderFactory is HiltViewModelFactory)
        // A view model of the graph gets the app's CityExport; one outside it falls through to
        // the default factory.
        val app = RuntimeEnvironment.getApplication() as App
        // Created through the activity's factory, SignupFragmentViewModel gets the app's
        // CityExport.
        val signup = ViewModelProvider(activity)[SignupFragmentViewModel::class.java]
        assertSame(app.component.cityExportProvider.get(), signup.cityExport)
        // Only non-null is asserted for PlainViewModel; the test does not check which factory
        // built it.
        assertNotNull(ViewModelProvider(fragment)[PlainViewModel::class.java])
    }
}
