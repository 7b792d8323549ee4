package settings

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activity the NFC card screen works with (CardNfcFragmentViewModel binds the current one when
 * it is created). Only a weak reference is kept, so a bound activity can still be destroyed.
 */
object ActivityBinder {

    private var bound: WeakReference<Activity>? = null

    /** The bound activity, or null once it is gone or before the first bind. */
    val activity: Activity?
        get() = bound?.get()

    fun bind(activity: Activity) {
        bound = WeakReference(activity)
    }
}
