/*
 * Loads the result for the model's created operation by running OperationCoroutine on the IO
 * dispatcher with the operation repository and the operation id. The result is posted to
 * resultLiveData, and any exception, including a null createdOperation, posts null instead.
 */
package app.background

import app.map.tags.OperationCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

class LoadCardOperationAction internal constructor(private val model: SharedCardInfoViewModel) {
    suspend fun run() {
        val result = model.resultLiveData
        try {
            val cityExport = model.cityExport.operationRepository
            val selectedIndex = model.createdOperation!!.id
            result.value = withContext(Dispatchers.IO) {
                OperationCoroutine(
                    cityExport, selectedIndex
                )
            }
        } catch (e: Exception) {
            result.value = null
        }
    }
}
