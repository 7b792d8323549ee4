package ru.cyvezo.transport.fragment

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.settings.FeatureFlags
import app.settings.SecureSettings
import java.util.regex.Pattern
import ru.cyvezo.transport.api.models.feedback.FeedbackCardItem

class FeedbackFragmentViewModel(val cityExport: CityExport) : ViewModel() {
    val feedbackText = MutableLiveData<String?>()
    val isSending = MutableLiveData(false)

    val isEmailValid = MutableLiveData(false)

    val isPhoneValid = MutableLiveData(false)
    val isTextValid = MutableLiveData(false)
    val isNameValid = MutableLiveData(false)
    val isSubmitEnabled = MutableLiveData(false)

    val isActive = MutableLiveData<Boolean?>(false)

    /**
     * Read once at construction, so later flag changes are not seen here.
     */
    val allowedLengths = FeatureFlags.getCardNumberLengths()

    val submitResult = MutableLiveData<Int?>()

    /** The signed-in user's cards the form offers for the card number (loadFeedback). */
    val cards = MutableLiveData<List<FeedbackCardItem>>(emptyList())

    init {
        viewModelScope.launch {
            loadFeedback(this@FeedbackFragmentViewModel)
        }
    }

    /**
     * Loads the cards the form offers, when a user is signed in; isActive is true while it runs. A
     * failed load leaves the list empty, and the number is then typed.
     */
    private suspend fun loadFeedback(vm: FeedbackFragmentViewModel) {
        if (!SecureSettings.checkUserIdStored()) return
        vm.isActive.value = true
        try {
            vm.cards.value = vm.cityExport.repository.getFeedbackCards()
        } catch (e: Exception) {
        }
        vm.isActive.value = false
    }

    fun isLengthAllowed(value: String?): Boolean {
        // Input that is blank once whitespace is removed always passes.
        if (Pattern.compile("\\s+").matcher(value ?: "").replaceAll("").isEmpty()) return true

        // Empty allowedLengths = no restriction
        if (allowedLengths.isNullOrEmpty()) return true
        // Otherwise the length after whitespace removal must be an allowed length; for example,
        // "1234 5678" counts as 8.
        if (allowedLengths.isNotEmpty() && !allowedLengths.contains(
                if (Pattern.compile("\\s+").matcher(value)
                        .replaceAll("").length.takeIf { value != null } != null
                ) Pattern.compile("\\s+").matcher(value).replaceAll("").length
                else 0
            )
        ) return false
        return true
    }

    companion object {
        // True for a valid email, or for an empty one when checkUserIdStored() holds
        fun isEmailOrEmpty(email: String) =
            (Patterns.EMAIL_ADDRESS.matcher(email).matches()
                    || (SecureSettings.checkUserIdStored() && email.isEmpty()))

        // Trims the text and drops surrogates (19), non-spacing marks (6) and other symbols (28)
        fun stripSpecialChars(comment: String) =
            String(arrayListOf<Char>().apply {
                for (char in comment.trim().toCharArray())
                    char.takeIf { Character.getType(char).let { it != 19 && it != 6 && it != 28 } }
                        ?.let { add(it) }
            }.toCharArray())
    }
}
