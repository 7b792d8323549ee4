/*
 * A suspend block that asks the host activity to show the feedback page, passing false. The scope
 * and the continuation argument go unused.
 */
package app.background

import app.ui.ProfileFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/** The profile menu's reviews entry: the feedback form. */
class ReviewsCoroutine(private val fragment: ProfileFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (fragment.activity as NewMainActivity).showFeedbackFragment(false)
    }
}
