package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

class SharedVirtualCardIssueViewModel(
    cityExport: CityExport
) : ViewModel() {

    val formData = HashMap<String?, Any?>()
    var firstName = ""
    var lastName = ""
    var cardTypeId = 0
    var operationId = ""
    val issueOperationID get() = operationId

    var cardProfile: CardProfile? = null
    var cardColor: CardColor? = null
    var selectedProfileId: Int? = null
    var selectedColorId: Int? = null
    var isColorSelected = false

    fun reset() {
        formData.clear()
        firstName = ""
        lastName = ""
        cardTypeId = 0
        operationId = ""

        cardProfile = null
        cardColor = null
        selectedProfileId = null
        selectedColorId = null
        isColorSelected = false
        issueOperationLiveData.value = null
    }

    /**
     * This is declared after reset, but reset can only run after construction, so the field is
     * already set there.
     */
    val issueOperationLiveData = MutableLiveData<CardIssueOperation?>()

    init {
        // Created but never kept
        MutableLiveData<Any?>()
    }

    fun setOperation(operation: CardIssueOperation) {
        operationId = operation.id
        issueOperationLiveData.value = operation
    }

    fun setCardType(type: Int) {
        // Only type 1 marks a colour as selected. The type goes into selectedColorId, not
        // cardTypeId.
        isColorSelected = type == 1
        selectedColorId = type
    }
}
