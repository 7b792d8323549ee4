package ru.cyvezo.transport.activity

import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.cards.CardEntry
import dagger.hilt.internal.GeneratedComponentManager
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualCardWorkerProvider

/**
 * What the two widget set-up screens share: the widget being set up, the user's cards listed and
 * the one chosen, the component their Hilt fragments take, and the screen's frame.
 */
abstract class WidgetConfigureActivity : AppCompatActivity(), GeneratedComponentManager<Any> {
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    var selectedCardNumber: String? = null
    val cards = ArrayList<CardEntry>()

    private val component by lazy { ActivityComponent((application as App).component) }

    /** The component the hosted Hilt fragments (CardListFragment) take. */
    override fun generatedComponent(): Any = component

    fun cardWorker() = (application as App).component.virtualCardWorkerProvider.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without a choice cancels the widget.
        setResult(RESULT_CANCELED)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        setContentView(R.layout.activity_widget_configure)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }
}
