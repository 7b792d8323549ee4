package app.ui

import android.content.Context
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.apduWorkerProvider

/**
 * Hilt's fragment glue for BleVCardTicketInfoFragment: on attach its @Inject field apduWorker is
 * set from the component of the host activity.
 */
abstract class Hilt_BleVCardTicketInfoFragment(minHeight: Int, expandOnShow: Boolean) :
    BottomSheetFragment(minHeight, expandOnShow) {

    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        inject()
    }

    override fun inject() {
        if (!injected) {
            injected = true
            val component = generatedComponent() as ActivityComponent
            (this as BleVCardTicketInfoFragment).apduWorker = component.appComponent.apduWorkerProvider.get()
        }
    }
}
