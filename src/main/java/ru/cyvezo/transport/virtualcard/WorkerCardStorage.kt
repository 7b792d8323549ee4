/*
 * Adapts the virtual-card worker to the CardStorage interface by passing each call, unchanged, to
 * the worker method of the same name, so code written against CardStorage reads and updates the
 * worker's user card list and last card statuses.
 */
package ru.cyvezo.transport.virtualcard

/** CardStorage over the virtual-card worker; hand it to CityExport(context, WorkerCardStorage(worker)). */
class WorkerCardStorage(val worker: VirtualCipurseCardWorker) : CardStorage {
    override fun getUserCardsList(): List<String> = worker.getUserCardsList()
    override fun removeCard(vid: String) = worker.removeCard(vid)
    override fun getCardLastStatus(vid: String): Int = worker.getCardLastStatus(vid)
    override fun getCardLastStatusTime(vid: String): Long = worker.getCardLastStatusTime(vid)
    override fun updateCardLastStatus(vid: String, status: Int) = worker.updateCardLastStatus(vid, status)
    override fun updateCardLastStatusTime(vid: String) = worker.updateCardLastStatusTime(vid)
}
