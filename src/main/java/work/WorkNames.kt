package work

/**
 * The unique names of the virtual-card background works. Whoever enqueues a work uses the same
 * name, and the main activity follows the works' state by it.
 */
object WorkNames {
    /** Synchronises the user's virtual cards with the server. */
    @JvmStatic
    fun syncWorkName(): String = "virtual-card-sync"

    /** Updates the status of the cards that wait for it. */
    @JvmStatic
    fun updateWorkName(): String = "virtual-card-status-update"

    /** Removes the local data of cards the server no longer knows. */
    @JvmStatic
    fun cleanupWorkName(): String = "virtual-card-cleanup"
}
