package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import androidx.lifecycle.LiveData
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.faq.FaqItem
import ru.cyvezo.transport.cache.AppDatabase
import ru.cyvezo.transport.cache.faq.FaqItemDB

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
            val items = faqKeptInRoom(vm.cityExport)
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

    /**
     * The region's questions from the backend, kept in Room `faq` (map 0); when the backend can't be
     * reached, the kept ones.
     */
    private suspend fun faqKeptInRoom(cityExport: CityExport): List<FaqItem> {
        val api = cityExport.api
        val dao = AppDatabase.getInstance(App.appContext).faqDao()
        val items = try {
            cityExport.faq.loadFaq()
        } catch (e: Exception) {
            return dao.getAllFaq(api.language, 0, api.regionId).map { FaqItem(it.id, it.title, it.answer, it.weight) }
                .ifEmpty { throw e }
        }
        dao.removeAllFaq(api.language, 0, api.regionId)
        dao.insertFaq(items.map { FaqItemDB(it.id, it.title, it.answer, api.language, 0, 0, api.regionId, it.weight) })
        return items
    }

    /** The splash's name for loadFaq. */
    fun load() {
        loadFaq()
    }
}
