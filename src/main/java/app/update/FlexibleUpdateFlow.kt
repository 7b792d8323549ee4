package app.update

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions

/**
 * The RuStore flexible update flow (the user is asked, the update downloads in the background and
 * the app asks to install it when it is ready). It starts the flow for info, which is then used,
 * and answers the flow's activity result code (RESULT_OK or RESULT_CANCELED); a flow the store
 * refuses throws its error.
 */
class FlexibleUpdateFlow(
    private val manager: RuStoreAppUpdateManager,
    private val info: AppUpdateInfo
) : suspend () -> Int {

    override suspend fun invoke(): Int {
        info.isUsed = true
        val options = AppUpdateOptions.Builder().appUpdateType(0).build()
        return suspendCancellableCoroutine { continuation ->
            manager.startUpdateFlow(info, options)
                .addOnSuccessListener { code -> continuation.resume(code) }
                .addOnFailureListener { error -> continuation.resumeWithException(error) }
        }
    }
}
