package ru.cyvezo.transport.virtualcard

import kotlin.jvm.internal.Ref

/*
 * The names VirtualCipurseCardWorkerImpl calls for work that lives in the loader files beside it.
 */

/** The vids of every card stored in the current region (the global set). */
internal val VirtualCipurseCardWorker.globalCardsList: List<String>
    get() = getGlobalCardsList()

/** The vids of the user's cards in the current region (the user set). */
internal val VirtualCipurseCardWorker.userCardsList: List<String>
    get() = getUserCardsList()

/** Body of getPCardInfoDetail, run on the IO dispatcher: the decrypted personal data of card vid, or null. */
internal suspend fun getPCardInfoDetailBlock(vid: String, worker: VirtualCipurseCardWorkerImpl): PCardInfoDetail? =
    worker.loadPCardInfoDetail(vid)

/** Body of getPCardPhoto, run on the IO dispatcher: the decrypted photo of card vid as Base64, or null. */
internal suspend fun getPCardPhotoBlock(vid: String, worker: VirtualCipurseCardWorkerImpl): String? =
    worker.loadPCardPhoto(vid)

/** The personal data of card vid for getSelectedCardPersoExtra; null when it cannot be loaded. */
internal suspend fun VirtualCipurseCardWorkerImpl.getCardPData(vid: String): PCardInfoDetail? {
    val detail = Ref.ObjectRef<PCardInfoDetail?>()
    loadPersoExtraInto(detail, vid)
    return detail.element
}
