package app.ui

import app.data.PersonalReloadTask
import app.map.tags.PersonalSaveTask
import app.data.PersonalSyncTask
import app.settings.FeatureFlags
import app.state.ErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel

class PersonalEditSaveAction(private val viewModel: PersonalEditFragmentViewModel) {

    /**
     * nameValid is true while the tasks run and is reset to false on both success and failure.
     * changed is set only after every task finishes. An error is published only while the
     * coroutine is still active.
     */
    suspend fun CoroutineScope.invoke() {
        try {
            viewModel.nameValid.k(true)
            val exportService = viewModel.cityExport.repository
            // Save and sync run only when the flag is on. Reload runs either way.
            if (FeatureFlags.isEnabled()) {
                withContext(A1.Q_2.c, PersonalSaveTask(exportService, null))
                withContext(A1.Q_2.c, PersonalSyncTask(exportService, null))
            }
            withContext(A1.Q_2.c, PersonalReloadTask(exportService, null))
            viewModel.nameValid.k(false)
            viewModel.changed.k(true)
        } catch (exception: Exception) {
            if (isActive) {
                viewModel.nameValid.k(false)
                viewModel.profile.k(ErrorState(exception, true))
            }
        }
    }
}
