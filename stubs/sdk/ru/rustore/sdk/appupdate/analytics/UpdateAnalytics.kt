// Stand-in for the RuStore app-update SDK (ru.rustore.sdk.appupdate), which no public registry serves. It holds only
// what the app calls: the event parameters of an update flow and its error reports. With no RuStore host here the
// reports only reach the log.
package ru.rustore.sdk.appupdate.analytics

import android.content.Context
import android.util.Log

class UpdateAnalytics(val context: Context) {

    /** Parameters sent with every update-flow event: the package and the flow type. */
    fun eventParams(appUpdateType: Int): Map<String, String> =
        mapOf("packageName" to context.packageName, "appUpdateType" to appUpdateType.toString())

    fun reportError(appUpdateType: Int, message: String) {
        Log.w("RuStoreAppUpdate", "updateStart.error type=$appUpdateType: $message")
    }
}
