package ru.cyvezo.transport.fragment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ru.cyvezo.transport.App
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.ui.NewsRefreshCoroutine
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import androidx.lifecycle.LiveData
import ru.cyvezo.transport.api.models.news.NewsInfo

class NewsViewModel (val cityExport: CityExport): ViewModel() {
    val newsItems = MutableLiveData<Any?>()
    val newsDate = MutableLiveData<Any?>()
    val newsError = MutableLiveData<Any?>()
    val newsLoading = MutableLiveData(false)

    companion object {
        /** Saves yesterday's UTC date as "new_news_threshold" if no threshold is stored yet. */
        @JvmStatic
        fun initNewsThreshold(vm: NewsViewModel) {
            // Any failure is swallowed and leaves the threshold unset, so the next call tries
            // again.
            try {
                val prefs = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                // A missing or empty value both count as unset. An existing threshold is never
                // overwritten.
                if (prefs.getString("new_news_threshold", "").isNullOrEmpty()) {
                    val tz = TimeZone.getTimeZone("UTC")
                    val cal = Calendar.getInstance(tz)
                    val df = SimpleDateFormat("yyyyMMdd")
                    df.timeZone = tz
                    // The result is midnight of the previous UTC day: 8 date digits plus "000000",
                    // 14 digits in all.
                    cal.add(Calendar.DATE, -1)
                    // commit writes synchronously before returning.
                    prefs.edit().putString("new_news_threshold", df.format(cal.time) + "000000").commit()
                }
            } catch (e: Exception) { }
        }
    }

    fun refresh() {
        viewModelScope.launch(block = NewsRefreshCoroutine(this))
    }

    /** The first page of news, as NewsRefreshCoroutine last loaded it. */
    val news = MutableLiveData<List<NewsInfo>>()

    /** The loading flag under the name the main activity observes (newsLoading). */
    val loading: LiveData<Boolean>
        get() = newsLoading

    /** Loads the first page of news; each call starts a new load. */
    fun loadNews() {
        viewModelScope.launch(block = NewsRefreshCoroutine(this))
    }

    /** The splash's name for loadNews. */
    fun load() {
        loadNews()
    }
}
