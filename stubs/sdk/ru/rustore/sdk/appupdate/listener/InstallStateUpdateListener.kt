// Stand-in for the RuStore app-update SDK (ru.rustore.sdk.appupdate), which no public registry serves. It holds only
// what the app calls.
package ru.rustore.sdk.appupdate.listener

import ru.rustore.sdk.appupdate.model.InstallState

fun interface InstallStateUpdateListener {
    fun onStateUpdated(state: InstallState)
}
