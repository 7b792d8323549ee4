/*
 * Removes one card and then rebuilds the view model's card lists. The card worker deletes the card
 * first, so the emptiness check and the reload both see the smaller set. Reloading comes before
 * the derived lists are rebuilt from the updated user cards.
 */
package app.ui

import app.settings.FeatureFlags
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

// Removes a virtual card and republishes the card lists of the view model
suspend fun removeCardCoroutine(vm: VirtualCardViewModel, number: String) {
    VirtualCardViewModel.refreshState(vm)

    vm.cardRepository.cipurseCardWorker.removeCard(number)

    try {
        // A value that is not a mutable map makes the removal a no-op, and any exception is
        // swallowed, so the signals below still fire.
        val updatedMap = vm.virtualCards.value as? MutableMap<String, CardListItem>
        updatedMap?.remove(number)
        val updatedInfoMap = vm.visualInfos.value as? MutableMap<String, VirtualCardVisualInfo?>
        updatedInfoMap?.remove(number)
        val updatedStatusMap = vm.expDateStatuses.value as? MutableMap<String, VirtualCardExpDateStatus?>
        updatedStatusMap?.remove(number)
    } catch (ex: Exception) {

    }

    // Each signal goes true and then false again, so the next call starts from false.
    vm.updateSignal.value = true
    vm.updateSignal.value = false
    vm.refreshSignal.value = true
    vm.refreshSignal.value = false
    vm.inProgress.value = false

    if (vm.cardRepository.cipurseCardWorker.getUserCardsList().isEmpty()) {
        vm.handleEmptyCardList()
    }

    // If the reload fails, the function returns early and the derived lists keep their previous
    // contents.
    try {
        VirtualCardViewModel.reloadCards(vm, true)
    } catch (ex: Exception) {
        return
    }

    try {

        vm.allCards.value = vm.userCards

        // A card counts as non-virtual when its number is absent from the virtual map, so a null
        // map keeps every card. A non-HashMap value throws, and that exception skips the remaining
        // updates.
        vm.nonVirtualCards.value = vm.userCards.filter { card ->

            val cards = vm.virtualCards.value as HashMap<String, CardListItem>? ?: hashMapOf()

            cards.values.map { it.number }.contains(card.number).not()
        }

        // Only cards with status 200 count as active, and only while favorites are enabled.
        vm.activeCards.value =
            if (FeatureFlags.isFavoritesEnabled())
                vm.userCards.filter { item ->
                    item.status == 200
                }
            else
                listOf()

        VirtualCardViewModel.updateCardLists(vm)
    } catch (ex: Exception) {

    }


}
