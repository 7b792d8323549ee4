/*
 * Stores getPCardInfoDetail's result for vid in the given reference; if that call throws, the
 * reference keeps its previous value.
 */
package ru.cyvezo.transport.virtualcard

import kotlin.jvm.internal.Ref

internal suspend fun VirtualCipurseCardWorkerImpl.loadPersoExtraInto(
    cardInfoDetails: Ref.ObjectRef<PCardInfoDetail?>,
    vid: String,
) {
    try {
        cardInfoDetails.element = getPCardInfoDetail(vid)
    } catch (e: Exception) {
    }
}
