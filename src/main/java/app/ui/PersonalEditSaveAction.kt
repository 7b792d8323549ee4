/*
 * Saves the edited profile on Dispatchers.IO and then reloads it, reporting progress and outcome
 * through the view model's observable values. nameValid is true while the work runs. With the
 * profile feature enabled, save and sync run first, and the reload always runs. Success clears
 * nameValid and sets changed.
 */
package app.ui

import app.data.PersonalReloadTask
import app.map.tags.PersonalSaveTask
import app.data.PersonalSyncTask
import app.settings.FeatureFlags
import app.errors.ErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel

class PersonalEditSaveAction(private val viewModel: PersonalEditFragmentViewModel) {

    suspend fun CoroutineScope.invoke() {
        try {
            viewModel.nameValid.value = true
            val exportService = viewModel.cityExport.repository
            if (FeatureFlags.isProfileEnabled()) {
                withContext(Dispatchers.IO, PersonalSaveTask(exportService, null))
                withContext(Dispatchers.IO, PersonalSyncTask(exportService, null))
            }
            withContext(Dispatchers.IO, PersonalReloadTask(exportService, null))
            viewModel.nameValid.value = false
            viewModel.changed.value = true
        } catch (exception: Exception) {
            // A cancelled scope also reaches this catch, since cancellation is an Exception, but
            // isActive is then false, so no state is written.
            if (isActive) {
                viewModel.nameValid.value = false
                viewModel.profile.value = ErrorState(exception, true)
            }
        }
    }
}
