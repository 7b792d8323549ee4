package helpers

import android.content.Context
import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.RegionsApi

/** Holds the start-up API of the backend (regions, push token, configuration). */
class RegionsHelper(context: Context, api: ApiClient = ApiClient(context)) {
    val apiClient = RegionsApi(context.applicationContext ?: context, api)
}
