package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.operation.OperationItem
import screens.WaitingOperationModel

class HomeFragmentViewModel(
    override val cityExport: CityExport
) : ViewModel(), WaitingOperationModel {
    val isLoading = MutableLiveData(false)
    /**
     * Starts empty and not loading until values are posted.
     */
    val welcomeText = MutableLiveData("")

    /** Name of the current region; stays "" until loadRegionName finds it. */
    val regionName = MutableLiveData("")

    /** The operation a link asked home to show; null until it is loaded. */
    val operation = MutableLiveData<OperationItem?>()

    /** Why the operation could not be shown; null while loading or after a success. */
    val operationError = MutableLiveData<String?>()

    /** The note about an operation that waits for the card; home shows it while not null. */
    override val waitingOperationText = MutableLiveData<String?>()

    /**
     * Looks the current region (the "region" setting) up in the backend's region list. A failure
     * leaves the last name.
     */
    fun loadRegionName() {
        viewModelScope.launch {
            try {
                val regionId = cityExport.api.regionId
                val regions = cityExport.mapRepository.getRegions(cityExport.api.language)
                regionName.value = (regions.firstOrNull { it.id == regionId } ?: regions.firstOrNull())?.name ?: ""
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Loads the operation of a link: by its id, or else the first unfinished operation of the card
     * number. Nothing found puts a message into operationError.
     */
    fun loadOperation(number: String?, id: String?) {
        viewModelScope.launch {
            isLoading.value = true
            operationError.value = null
            try {
                val item = if (!id.isNullOrEmpty()) {
                    cityExport.operationRepository.getOperation(id.toInt())
                } else {
                    cityExport.operationRepository.checkOperations(listOfNotNull(number)).firstOrNull()
                }
                operation.value = item
                if (item == null) operationError.value = ""
            } catch (e: Exception) {
                operation.value = null
                operationError.value = e.message ?: ""
            }
            isLoading.value = false
        }
    }
}
