/*
 * Works out whether card operations still need checking and stores the answer in the shared
 * model's loading flag. When both feature flags are on, it runs CheckCardOperations on the IO
 * dispatcher. The check covers every known operation when the selected index equals stateClosed,
 * and only the current card number otherwise. A non-empty result sets the flag to true.
 */
package app.background

import app.map.tags.CheckCardOperations
import app.settings.FeatureFlags
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

class CheckSelectedCardsAction internal constructor(
    private val model: SharedCardInfoViewModel,
) {

    suspend fun run() {
        val isLoadingLiveData = model.isLoadingLiveData
        try {
            // Both flags must be on; if either is off, no check runs and the flag is set to false.
            if ((FeatureFlags.isCardCheckEnabled() && FeatureFlags.isOperationCheckEnabled())) {
                val selectedIndex = model.selectedIndex
                val stateClosed = model.stateClosed
                val cityExport = model.cityExport.operationRepository
                // All known operations are checked in the closed state, otherwise only the current card
                isLoadingLiveData.value = run {
                    if (selectedIndex == stateClosed) {
                        // The flag becomes true only for a non-empty result, so two outstanding
                        // operations give true and none gives false.
                        !withContext(Dispatchers.IO) {
                            CheckCardOperations(
                                model.operations.values.toList(),
                                cityExport
                            )
                        }.isEmpty()
                    } else !withContext(Dispatchers.IO) {
                        CheckCardOperations(
                            listOf(model.cardStateNumber),
                            cityExport
                        )
                    }.isEmpty()
                }
            } else {
                isLoadingLiveData.value = false
            }
        } catch (e: Exception) {
            // Any failure clears the loading flag. This includes a CancellationException thrown
            // from withContext, which is then rethrown.
            isLoadingLiveData.value = false
            if (e is CancellationException) throw e
        }
    }
}
