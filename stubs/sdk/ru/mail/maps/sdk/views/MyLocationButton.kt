package ru.mail.maps.sdk.views

import android.content.Context
import android.view.View

/**
 * Stand-in for the location button of the mail.ru maps SDK (no registry serves it): only the
 * members the app's click dispatcher calls, the shared instance [p] and the button's listener [f].
 */
class MyLocationButton(context: Context) : View(context) {
    fun interface Listener {
        fun onClick()
    }

    @JvmField
    var f: Listener? = null

    companion object {
        @JvmField
        var p: MyLocationButton? = null
    }
}
