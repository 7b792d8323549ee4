// Stand-in for the RuStore app-update SDK (ru.rustore.sdk.appupdate), which no public registry serves. It holds only
// what the app calls.
package ru.rustore.sdk.appupdate.manager.factory

import android.content.Context
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager

object RuStoreAppUpdateManagerFactory {
    fun create(context: Context): RuStoreAppUpdateManager = RuStoreAppUpdateManager(context)
}
