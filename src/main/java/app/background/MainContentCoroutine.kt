/*
 * Coroutine block for NewMainActivity that marks the action bar updated and swaps the blue
 * background and blue load view for the plain load view; any exception is swallowed, leaving
 * earlier steps applied.
 */
package app.background

import android.view.View
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

class MainContentCoroutine(
    val activity: NewMainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            with(activity) {
                actionBarUpdated = true
                blueBg.visibility = View.GONE
                loadView.visibility = View.VISIBLE
                loadViewBlue.visibility = View.GONE
            }
        } catch (ex: Exception) {
        }
    }
}
