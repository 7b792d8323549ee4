package app.ui

import ru.cyvezo.transport.fragment.ProfileViewModel

/** Отмечает модель как загружающуюся и обновляет профиль через sessionHelper; ошибки обновления игнорируются, затем флаг загрузки сбрасывается. */
internal suspend fun refreshProfile(viewModel: ProfileViewModel) {
    viewModel.saving.value = true
    viewModel.loading.value = true
    try {
        // Any failure, cancellation included, is swallowed, so loading is always reset afterwards.
        viewModel.sessionHelper.refresh(false)
    } catch (e: Exception) {
    }
    viewModel.loading.value = false
    viewModel.saving.value = false
}
