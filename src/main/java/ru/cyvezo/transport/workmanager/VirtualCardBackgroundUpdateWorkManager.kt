package ru.cyvezo.transport.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.SettingsState
import app.settings.SettingsUtils
import app.virtualcard.work.BackgroundCardUpdate
import java.util.concurrent.TimeUnit
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.virtualCardWorkerProvider
import work.WorkNames

/**
 * The virtual cards' sync while the app is closed (BackgroundCardUpdate), the periodic work
 * WorkNames.syncWorkName: the silent login, then the user's and the cards' status checks, so that the
 * cards stay valid for paying. The main activity schedules it (schedule) when it follows the works.
 */
class VirtualCardBackgroundUpdateWorkManager(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /** The backend facade, with the virtual-card worker's card store. */
    val cityExport: CityExport
        get() = (applicationContext as App).component.run {
            virtualCardWorkerProvider.get()
            cityExportProvider.get()
        }

    /** The PIN that locks the account, unwrapped from ctrl-magic with the app's magic key; "" if none. */
    val pinCode: String
        get() = try {
            val magicKey = SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))
            String(SettingsUtils.decryptAes(HexCodec.decodeBase64(SettingsState.ctrlMagic!!), magicKey, SettingsUtils.deriveIv(magicKey)))
        } catch (e: Exception) {
            ""
        }

    /** The stored key without its device layer: with a PIN, still wrapped by the PIN (Base64); null if none. */
    val encryptedKey: String?
        get() = try {
            val deviceKey = SettingsUtils.sha256(SettingsUtils.getDeviceIdBytes())
            HexCodec.toBase64String(SettingsUtils.decryptAes(HexCodec.decodeBase64(SettingsState.encryptedKey!!), deviceKey, SettingsUtils.deriveIv(deviceKey)))
        } catch (e: Exception) {
            null
        }

    override suspend fun doWork(): Result = BackgroundCardUpdate(this).doWork() as Result

    companion object {
        /** The sync runs every hour while the app is installed; a scheduled sync is kept. */
        @JvmStatic
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WorkNames.syncWorkName(), ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<VirtualCardBackgroundUpdateWorkManager>(1, TimeUnit.HOURS).build()
            )
        }

        /** The end of a run, in the log beside its start. */
        @JvmStatic
        fun onWorkFinished(worker: VirtualCardBackgroundUpdateWorkManager) {
            AppLogger.log(DeviceUtils.logger, "Status Background", "doWork: end ${worker.id}")
        }
    }
}
