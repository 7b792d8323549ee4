package app.work

import work.WorkNames

/**
 * Names the background work the splash waits on: its first report of that work (even an empty one)
 * lets the splash start the update check.
 */
object WorkScheduler {

    /** The unique name of the periodic virtual-card sync work. */
    @JvmStatic
    fun getWorkKey(): String = WorkNames.syncWorkName()
}
