package main

import android.view.View
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Shows the loading overlay over the content. Over the colored background (blueBG visible) the
 * blue overlay is used, otherwise the plain one; the other is hidden. Launched on the activity's
 * lifecycle scope, so it runs on the main thread.
 */
class ShowLoadingTask(private val activity: NewMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val colored = activity.blueBG.visibility == View.VISIBLE
            activity.loadView.visibility = if (colored) View.GONE else View.VISIBLE
            activity.loadViewBlue.visibility = if (colored) View.VISIBLE else View.GONE
        } catch (e: Exception) {
        }
    }
}
