package app.virtualcard.work

/** The states of the virtual-card background work, as the screens keep them per card (VirtualCardViewModel.setStatus). */
object StatusText {
    @JvmStatic
    fun statusPending() = "pending"

    @JvmStatic
    fun statusActive() = "active"

    @JvmStatic
    fun statusDone() = "done"

    /** The state of work started now. */
    @JvmStatic
    fun current() = statusActive()
}
