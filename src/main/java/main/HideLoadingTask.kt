package main

import android.view.View
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/** Hides both loading overlays. Launched on the activity's lifecycle scope. */
class HideLoadingTask(private val activity: NewMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.loadView.visibility = View.GONE
            activity.loadViewBlue.visibility = View.GONE
        } catch (e: Exception) {
        }
    }
}
