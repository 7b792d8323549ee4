package app.ui

import app.errors.ErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * Issues a card of profile profileId in palette colour cardColorId (1..8), with the personal data
 * its profile asks for (cardNumber: the card whose issue goes on, empty for a new card). The operation goes to issueResult; a free card is issued at once and set up
 * on this device (keys, data, personal data, colour), then the card lists are read again and the
 * new card is the one the status sync checks first.
 */
class IssueCardJob(
    val model: VirtualCardViewModel,
    val cardNumber: String,
    val cardColorId: Int,
    val profileId: Int,
    val fields: Map<String, String> = emptyMap(),
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.inProgress.value = true
        try {
            val service = model.cityExport.virtualCards.service()
            val operation = service.issueCard(profileId, null, fields["name_first"], fields["name_last"], fields)
            model.issueResult.value = operation
            if (operation.url.isNullOrEmpty()) {
                val card = service.getIssue(operation.id)
                val vid = card.vid
                if (vid != null && withContext(Dispatchers.IO) {
                        model.provision(vid, card.number, card.profileId, card.auth, card.init, card.data, card.pdata)
                    }
                ) {
                    model.cityExport.cardManager.updateCardVisualInfo(vid, VirtualCardVisualInfo("", cardColorId))
                    model.pendingCardId = vid
                    VirtualCardViewModel.reloadCards(model, true)
                    VirtualCardViewModel.updateCardLists(model)
                    model.cardUpdated.value = true
                }
            }
        } catch (e: Exception) {
            model.errorState.value = ErrorState(e)
        }
        model.inProgress.value = false
    }
}
