package app.ui

import app.errors.ErrorState
import app.settings.SecureSettings
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel

/**
 * The names typed on the profile (Done on a name field): a change is stored and saved through
 * PersonalEditSaveAction; when the save is refused the names stored before come back.
 */
class UpdatePersonalDataAction(
    private val firstName: String,
    private val lastName: String,
    private val viewModel: PersonalEditFragmentViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.checkChanged(firstName, lastName)
        if (viewModel.changed.value != true) return
        val oldFirstName = SecureSettings.getFirstName()
        val oldLastName = SecureSettings.getLastName()
        viewModel.saving.value = true
        SecureSettings.setFirstName(firstName)
        SecureSettings.setLastName(lastName)
        with(PersonalEditSaveAction(viewModel)) { scope.invoke() }
        if (viewModel.profile.value is ErrorState) {
            SecureSettings.setFirstName(oldFirstName)
            SecureSettings.setLastName(oldLastName)
            viewModel.profile.value = null
        }
        viewModel.saving.value = false
    }
}
