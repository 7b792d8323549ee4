package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.errors.ErrorState
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.app.AppFeatures
import settings.CardRegistry
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import java.util.HashMap
import java.util.regex.Pattern

class CardNumberFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {
    val cardNumber = MutableLiveData<HashMap<String, CardCheckResult>>()
    val isLoading = MutableLiveData<Boolean>()
    val cardMask = MutableLiveData<List<String>>(emptyList())
    val isValid = MutableLiveData(false)
    val lengthHints = MutableLiveData(HashMap<String, String>())
    val hasError = MutableLiveData(false)
    val submitResult = MutableLiveData<ErrorState>()
    val isButtonEnabled = MutableLiveData(false)

    init {
        // Runs validation once with empty input, so isValid and hasError hold values before any
        // typing.
        validateCardNumber("")
    }

    fun submitCardNumber(type: Int, number: String, index: Int?) {
        // The submit runs in viewModelScope and is cancelled if the view model is cleared.
        viewModelScope.launch {
            submitCardNumberSuspend(this@CardNumberFragmentViewModel, type, number, index)
        }
    }

    /** The card-number page's name for submitCardNumber (a favourite card's row). */
    fun loadCard(type: Int, number: String, index: Int?) = submitCardNumber(type, number, index)

    fun isCardNumberFormatValid(card: String): Boolean = Companion.isCardNumberFormatValid(card)

    /** Whether the number field is being edited; the card screen's back only resets the page then. */
    val isEditing = MutableLiveData(false)

    /* Updates isValid and hasError for the entered card number */
    fun validateCardNumber(input: String) {
        // Empty input never takes this branch; the length check counts characters after all
        // whitespace is removed.
        if (input.isNotEmpty() && (FeatureFlags.getCardNumberLengths().contains(
                (if (Pattern.compile("\\s+").matcher(
                        input
                    ).replaceAll("").length != 0) Pattern.compile("\\s+").matcher(
                    input
                ).replaceAll("") else "").length
            ) || isCardNumberFormatValid(input))
        ) {
            isValid.value = false
            hasError.value = true
            return
        }
        var list: List<String> = emptyList<String>()
        try {
            // A null appFeatures makes !! throw; the catch leaves the mask list empty.
            val appFeatures: AppFeatures = FeatureFlags.appFeatures!!
            val cardMask = appFeatures.cardMask
            if (cardMask != null) list = cardMask
        } catch (_: Exception) {

        }
        // Valid only when a non-empty card mask was found.
        isValid.value = !list.isEmpty()
        hasError.value = false
    }

    companion object {
        /* Validate card number format against the card patterns, gated by FeatureFlags */
        fun isCardNumberFormatValid(card: String): Boolean {
            // With the check disabled, every card is reported as not matching.
            if (!FeatureFlags.isCardFormatCheckEnabled()) return false
            // Only lengths 16 through 19 are checked against the patterns.
            if (card.length < 16 || card.length >= 20) return false
            var isValid = false
            for (cardPatternInfo in CardRegistry.patterns) {
                if (cardPatternInfo.pattern.matcher(card).matches()) {
                    isValid = true
                    break
                }
            }

            // A pattern match is not enough; the number must also pass the Luhn check.
            return isValid && DeviceUtils.isValidLuhn(card)
        }
    }
}

/**
 * Checks the card [number] with the backend: cardNumber gets its check results (one per sector), or
 * submitResult the failure; isButtonEnabled is true while the check runs. [type] is the state the
 * card is shown in (SharedCardInfoViewModel.selectedIndex) and [index] the card type the number's
 * format gave (3 for a number of the region's mask); the check itself needs neither.
 */
suspend fun submitCardNumberSuspend(vm: CardNumberFragmentViewModel, type: Int, number: String, index: Int?) {
    vm.isButtonEnabled.value = true
    try {
        vm.cardNumber.value = vm.cityExport.repository.checkCard(number)
    } catch (e: Exception) {
        vm.submitResult.value = ErrorState(e)
    }
    vm.isButtonEnabled.value = false
}
