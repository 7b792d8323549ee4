package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.ProfileViewModel

/**
 * ProfileViewModel.load: the user's profile is refreshed through the session helper
 * (refreshProfile); profileState is true while that runs and false once it is over, failed or not.
 */
class ProfileLoader(private val viewModel: ProfileViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.profileState.value = true
        try {
            refreshProfile(viewModel)
        } finally {
            viewModel.profileState.value = false
        }
    }
}
