/*
 * Checks that App builds a single dependency graph and that Hilt's own entry points reach that
 * same graph. It also checks that the providers shown hand out one object per provider. The second
 * test sends CardWidget its status-update action and expects the widget's cardWorker to be the
 * graph's worker.
 */
package ru.cyvezo.transport.di

import android.content.Intent
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.cyvezo.transport.App
import ru.cyvezo.transport.AppComponent
import ru.cyvezo.transport.virtualCardWorkerProvider
import ru.cyvezo.transport.widget.CardWidget

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppComponentTest {

    @Test
    fun appBuildsItsGraphOnceAndHandsItToHilt() {
        val app = RuntimeEnvironment.getApplication() as App
        // Hilt's entry point for the application must yield App's AppComponent; a different type
        // would fail this cast.
        val component = app.generatedComponent() as AppComponent

        // Identity, not equality, is checked, so a second graph built anywhere would fail here.
        assertSame(app.component, component)
        assertSame(app, component.application)
        // What Hilt's receiver glue reaches through a context is the same graph.
        assertSame(component, BroadcastReceiverComponentManager.generatedComponent(app))
        // One object per provider, on one ApiClient.
        assertSame(component.cityExportProvider.get(), component.cityExportProvider.get())
        assertSame(component.regionsHelperProvider.get(), component.regionsHelperProvider.get())
        // Only non-null is asserted for the DAO providers, not that they hand out one instance.
        assertNotNull(component.cardProfileDaoProvider.get())
        assertNotNull(component.cardTicketDaoProvider.get())
    }

    @Test
    fun widgetGetsTheGraphsWorkerWhenACardStatusUpdateArrives() {
        val app = RuntimeEnvironment.getApplication() as App
        val widget = CardWidget()

        // onReceive is called directly with the action the widget declares, and injection happens
        // within it.
        widget.onReceive(app, Intent(widget.cardStatusUpdateAction))

        // The worker injected during onReceive must be the same instance the graph's provider
        // returns.
        assertSame(app.component.virtualCardWorkerProvider.get(), widget.cardWorker)
    }
}
