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

    /** The issue operation the server created: the issue page goes on with it. */
    fun submitOperation(operation: ru.cyvezo.transport.api.models.card.CardIssueOperation) {
        operationId = operation.id
    }

    var cardProfile: CardProfile? = null
    /** The issue as the virtual-card panel and the fast-pay page's continue sheet prepare it: its settings group, request status and card name. */
    var groupName: String? = null
    var requestStatus = 0
    var name: String? = null
    var cardColor: CardColor? = null
    var selectedProfileId: Int? = null
    var selectedColorId: Int = 0

    // The issue sheet's names for the chosen profile, colour and colour id.
    val selectedProfile get() = cardProfile
    val selectedColor get() = cardColor
    val cardColorId: Int? get() = selectedColorId
    val selectedIssueTypeId: Int? get() = cardTypeId

    /** The issue price of the chosen profile, in kopecks. */
    var price = 0

    /** The pay method chosen on the issue sheet (1 SBP, 0 bank card). */
    var selectedPayMethodId: Int? = null
    fun setPayMethod(id: Int) {
        selectedPayMethodId = id
    }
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
        selectedColorId = 0
        isColorSelected = false
        selectedPayMethodId = null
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
