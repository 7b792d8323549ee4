/*
 * One Observer class serves many SplashFragment LiveData sources, with index, fixed at
 * construction, choosing the branch and the type the value is cast to. Branches 1 and 11 share
 * fragment.viewModelsReady, so only the first reported error is handled.
 */
package app.background

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.settings.AppConfig
import app.errors.ErrorState
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.NewMainActivity

class LiveDataObserver(val fragment: SplashFragment, val index: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (index) {
            0 -> {
                // The cast is to a non-null Boolean, so a null value throws; loading starts only
                // on false.
                val printNetVisible = value as Boolean
                if (!printNetVisible) {
                    fragment.checkAndLoadData()
                }
            }
            1 -> {
                val errorState = value as ErrorState
                fragment.run {
                    // Setting the flag turns every later error from this source into a no-op.
                    if (!viewModelsReady) {
                        viewModelsReady = true
                        handleError(errorState.reason)
                    }
                }
            }
            2 -> {
                val error = value as ErrorState?
                if (error != null) {
                    fragment.handleError(error.reason)
                }
            }
            3, 4, 5, 6, 7, 8, 9 -> {
                // The value is cast but never used; a change in any of these seven sources just
                // rechecks the snackbar.
                val loading = value as Boolean?
                fragment.showSnackbarIfReady()
            }
            10 -> {
                val printNetVisible = value as Boolean
                if (!printNetVisible) {
                    val searchText = fragment.regionMapViewModel.searchText.value as CharSequence?
                    if (!searchText.isNullOrEmpty() && !fragment.viewModelsReady) {
                        fragment.lifecycleScope.launch(block = SearchCoroutine(fragment))
                    }
                }
            }
            11 -> {
                val err = value as ErrorState?
                fragment.run {
                    // This works like branch 1, but a null error is skipped without setting the
                    // flag.
                    if (!viewModelsReady && err != null) {
                        viewModelsReady = true
                        handleError(err.reason)
                    }
                }
            }
            12 -> {
                val text = value as String?
                if (!AppConfig.keepRegionName) {
                    fragment.regionName.text = text
                }
            }
            else -> {
                val connected = value as Boolean
                // Only true acts: viewModelsReadyFlag and AppConfig.cachedState are cleared before
                // the reload coroutine is launched, then the pin pad is shown on the host, which
                // must be a NewMainActivity.
                if (connected) {
                    fragment.viewModelsReadyFlag = false
                    AppConfig.cachedState = null
                    fragment.lifecycleScope.launch(block = ReloadCoroutine(fragment))
                    (fragment.activity as NewMainActivity).showPinPad(8900, true)
                }
            }
        }
    }
}
