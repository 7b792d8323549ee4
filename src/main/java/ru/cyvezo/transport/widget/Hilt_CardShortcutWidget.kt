/*
 * Sets CardShortcutWidget's cardWorker from the application's Hilt component the first time a
 * broadcast arrives, then lets AppWidgetProvider dispatch that broadcast as usual.
 */
package ru.cyvezo.transport.widget

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import ru.cyvezo.transport.AppComponent
import ru.cyvezo.transport.virtualCardWorkerProvider

/**
 * Hilt's receiver glue for CardShortcutWidget: before the first broadcast is handled, its @Inject field
 * cardWorker is set from the application's graph.
 */
abstract class Hilt_CardShortcutWidget : AppWidgetProvider() {

    private val injectedLock = Any()

    @Volatile
    private var injected = false

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            // With a null context the component cannot be reached, so injection waits for a later
            // broadcast.
            inject(context)
        }
        // Injection comes first, so the widget callbacks that super dispatches already see
        // cardWorker set.
        super.onReceive(context, intent)
    }

    protected fun inject(context: Context) {
        // Double-checked locking: the volatile flag skips the lock once injection is done, and the
        // second check inside the lock keeps two concurrent first broadcasts from injecting twice.
        if (!injected) {
            synchronized(injectedLock) {
                if (!injected) {
                    val component = BroadcastReceiverComponentManager.generatedComponent(context) as AppComponent
                    (this as CardShortcutWidget).cardWorker = component.virtualCardWorkerProvider.get()
                    injected = true
                }
            }
        }
    }
}
