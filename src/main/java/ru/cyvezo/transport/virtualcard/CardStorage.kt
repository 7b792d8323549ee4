package ru.cyvezo.transport.virtualcard

/**
 * The part of the local virtual-card store the backend facade (CityExport.cardStorage) and its
 * callers use: the user's card vids and each card's last backend status with its time.
 * WorkerCardStorage answers it from a VirtualCipurseCardWorker.
 */
interface CardStorage {
    fun getUserCardsList(): List<String>
    fun removeCard(vid: String)
    fun getCardLastStatus(vid: String): Int
    fun getCardLastStatusTime(vid: String): Long
    fun updateCardLastStatus(vid: String, status: Int)
    fun updateCardLastStatusTime(vid: String)
}
