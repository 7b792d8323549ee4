/*
 * A suspend block, launched with a scope, that hands the history selection to the host activity's
 * menu. The constructor's continuation argument is not kept.
 */
package app.background

import app.ui.DrawerBottomSheetDialogFragment
import app.ui.ProfileFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/** The profile menu's history entry: the history section. */
class HistoryCoroutine(private val fragment: ProfileFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (fragment.activity as NewMainActivity).openMenuSection(DrawerBottomSheetDialogFragment.SELECT_HISTORY)
    }
}
