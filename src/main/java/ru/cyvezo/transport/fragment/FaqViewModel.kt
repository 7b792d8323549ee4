package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import androidx.lifecycle.LiveData
import ru.cyvezo.transport.CityExport

class FaqViewModel(
    private val cityExport: CityExport,
) : ViewModel() {
    val questions = MutableLiveData<List<String>>()
    val answers = MutableLiveData<HashMap<String, MutableList<String>?>>()
    val isLoading = MutableLiveData(false)

    /**
     * Each call launches a new load; repeated calls are not merged.
     */
    fun loadFaq() {
        viewModelScope.launch {
            loadFaqSuspend(this@FaqViewModel)
        }
    }

    /** The loading flag under the name the main activity observes (isLoading). */
    val loading: LiveData<Boolean>
        get() = isLoading

    /**
     * Reads the region's questions: questions in the server's order, answers by question. A failed
     * load leaves the last lists.
     */
    private suspend fun loadFaqSuspend(vm: FaqViewModel) {
        vm.isLoading.value = true
        try {
            val items = vm.cityExport.faq.loadFaq()
            val byQuestion = HashMap<String, MutableList<String>?>()
            for (item in items) {
                byQuestion.getOrPut(item.title) { ArrayList() }?.add(item.answer)
            }
            vm.answers.value = byQuestion
            vm.questions.value = items.map { it.title }.distinct()
        } catch (e: Exception) {
        }
        vm.isLoading.value = false
    }

    /** The splash's name for loadFaq. */
    fun load() {
        loadFaq()
    }
}
