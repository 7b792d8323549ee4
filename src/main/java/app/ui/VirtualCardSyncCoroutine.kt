/*
 * Keeps virtual card statuses fresh with an endless loop. A pass syncs when the feature flag is
 * on, skipSync is false, and either the current activity is resumed or force is set. It then
 * collects the cards that need a status refresh and launches VirtualCardUpdateCoroutine for them.
 * A pass that is skipped only because the activity is not resumed sets syncPending instead. Each
 * pass ends by sleeping a fast or normal interval, chosen from the stored card statuses and
 * pendingCardId.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import app.settings.AppConfig
import app.settings.FeatureFlags
import app.util.AndroidUtils
import app.virtualcard.work.StatusText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import java.util.concurrent.TimeUnit

suspend fun VirtualCardViewModel.syncVirtualCards(force: Boolean) {
    while (true) {
        try {
            if (!FeatureFlags.isVirtualCardEnabled()) {
                syncPending = false
            } else {
                val needSkipSync = skipSync
                val loaderCityExport = cityExport

                if (needSkipSync) {
                    syncPending = false
                } else {
                    val isFastPayMode = App.isFastPay
                    var currentActivityInResumedState = false

                    if (isFastPayMode) {
                        // If App.currentActivity is not the expected type, the cast throws, the
                        // catch ends the pass, and syncPending keeps its old value.
                        val fastPayActivity = App.currentActivity as FastPayActivity
                        val lifecycle = fastPayActivity.lifecycle
                        currentActivityInResumedState = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    } else {
                        val mainActivity = App.currentActivity as NewMainActivity
                        currentActivityInResumedState = mainActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    }

                    if (currentActivityInResumedState || force) {
                        syncPending = false
                        val userCardsList: Iterable<String> = loaderCityExport.cardManager.getUserCardsList()
                        // Обновляем карты с промежуточным или ошибочным статусом, устаревшим статусом и ожидающую карту
                        val cardsToUpdate = ArrayList(userCardsList.filter { cardId ->
                            if (App.isRegistered(cardId)) {
                                return@filter false
                            }
                            val status = getCardStatus(cardId)
                            // A card is fresh only if its status is outside 0, 1, 2, -1, -2, its
                            // last status time is within the limit, and it is not the pending
                            // card. The limit is 36 hours for status 200 in fast-pay mode,
                            // otherwise normalIntervalMs. A fast-pay card at 200 checked 10 hours
                            // ago is skipped; one checked 40 hours ago is refreshed.
                            val isStatusFresh = status != 0 && status != 1 && status != 2 && status != -2 && status != -1 &&
                                Math.abs(System.currentTimeMillis() - loaderCityExport.cardManager.getCardLastStatusTime(cardId)) <
                                (if (App.isFastPay && getCardStatus(cardId) == 200) TimeUnit.HOURS.toMillis(36L) else normalIntervalMs) &&
                                cardId != pendingCardId
                            !isStatusFresh
                        })
                        if (!cardsToUpdate.isEmpty()) {
                            val groupName = StatusText.current()
                            viewModelScope.launch(block = VirtualCardUpdateCoroutine(this@syncVirtualCards, cardsToUpdate, groupName))
                        }
                        // The filter forced the pending card into this batch, so clearing it here
                        // refreshes it once. A pass that does not sync leaves it set, which keeps
                        // the fast interval.
                        pendingCardId = null
                    } else {
                        syncPending = true
                    }
                }
            }
        } catch (e: Exception) {
            // Ошибка одной итерации не прерывает цикл синхронизации
        }

        val userCardIds = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val storedValue = AndroidUtils.getStringPref(userCardIds, 0, "virtual-card-user-set", null)
        val dataList = ArrayList(if (storedValue != null) storedValue.split("|") else emptyList())
        val statusValues = ArrayList<Int>(dataList.size)
        for (data in dataList) {
            statusValues.add(getCardStatus(data))
        }
        val hasTransientOrError = statusValues.any { it == 0 || it == 1 || it == 2 || it == -2 || it == -1 }
        var sleepTime = normalIntervalMs
        // Stored statuses [200, 1] give fastIntervalMs because 1 is in the set, while [200, 200]
        // with no pending card give normalIntervalMs.
        if (hasTransientOrError || pendingCardId != null) {
            sleepTime = fastIntervalMs
        }
        // delay sits outside the try, so cancellation ends the loop here instead of being
        // swallowed by the catch.
        delay(sleepTime)
    }
}
