package ru.cyvezo.transport.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.virtualcard.work.VirtualCardStatusUpdate
import java.util.UUID
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.virtualCardWorkerProvider
import work.WorkNames

/**
 * One status check of the given virtual cards (VirtualCardStatusUpdate), the work
 * WorkNames.updateWorkName: the answers go to the card store, and the main activity reads the cards
 * again once the work has finished.
 */
class VirtualCardStatusWorkManager(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /** The backend facade, with the virtual-card worker's card store. */
    val cityExport: CityExport
        get() = (applicationContext as App).component.run {
            virtualCardWorkerProvider.get()
            cityExportProvider.get()
        }

    /** The vids of the cards to check. */
    val cardIds: List<String>
        get() = inputData.getStringArray(CARD_IDS)?.toList() ?: emptyList()

    /** The tag of this check's lines in the log: the state the sync gave it. */
    val logTag: String
        get() = inputData.getString(LOG_TAG) ?: "Status"

    override suspend fun doWork(): Result = VirtualCardStatusUpdate(this).doWork() as Result

    companion object {
        private const val CARD_IDS = "card_ids"
        private const val LOG_TAG = "log_tag"

        /** Checks [cards] now (the sync's VirtualCardUpdateCoroutine); a check that still waits gives way. The work's id. */
        @JvmStatic
        fun schedule(context: Context, cards: List<String>, logTag: String): UUID {
            val request = OneTimeWorkRequestBuilder<VirtualCardStatusWorkManager>()
                .setInputData(workDataOf(CARD_IDS to cards.toTypedArray(), LOG_TAG to logTag)).build()
            WorkManager.getInstance(context).enqueueUniqueWork(WorkNames.updateWorkName(), ExistingWorkPolicy.REPLACE, request)
            return request.id
        }

        /** The end of a run, in the log beside its start. */
        @JvmStatic
        fun onWorkFinished(worker: VirtualCardStatusWorkManager) {
            AppLogger.log(DeviceUtils.logger, worker.logTag, "doWork: end ${worker.cardIds}")
        }
    }
}
