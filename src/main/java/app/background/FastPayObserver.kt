/*
 * Lifecycle observer whose constructor type decides how each emitted value is read and how the
 * activity reacts. Type 0 reads an operation item and, by its status, shows or closes the wait
 * dialog, shows the status dialog, closes the payment or opens the operation. Types 1 to 3 forward
 * work entry states to the activity's work view model, each under its own StatusText label. Type 4
 * marks the server reachable, type 5 stores and may show an icon URL, and any other type moves
 * startup toward sync or finish. The observer holds no state itself; every effect lands on the
 * activity, its view models or App.
 */
package app.background

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.util.AndroidUtils
import work.WorkEntry
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.virtualcard.work.StatusText

class FastPayObserver(
    private val activity: FastPayActivity,
    private val type: Int
) : Observer<Any?> {

    /**
     * The value is cast per branch, so the observed source must emit what that branch expects: an
     * OperationItem or null for 0, a WorkEntry list or null for 1 to 3, a String for 5 and a
     * Boolean for 4 and all other types; any other type makes the cast throw.
     */
    override fun onChanged(value: Any?) {
        when (type) {

            // OPERATION
            0 -> {
                // A null operation returns at once with no effect.
                val op = value as OperationItem? ?: return
                AppLogger.log(DeviceUtils.logger, "TransportCard", "GoToPay_OP_" + op.status)

                when (op.status) {
                    1 -> {
                        // Status 1 with mode 1 or 2, or with format 1, closes the payment at once;
                        // any other status 1 item falls through to the wait dialog.
                        if (op.mode == 1 || op.mode == 2 || op.format == 1) {
                            activity.waitDialog?.close()
                            activity.closePayment(true)
                            return
                        }
                        // The visibility check stops repeated emissions of a pending status from
                        // launching a second wait dialog; statuses 0, 2 and 3 use the same guard.
                        if (activity.waitDialog?.isVisible == true) return
                        // Launching on the activity's lifecycle scope ties the dialog work to the
                        // activity, so it is cancelled when the activity is destroyed.
                        activity.lifecycleScope.launch(block = ShowWaitDialogCoroutine(activity))
                    }
                    100 -> {
                        // The wait dialog is closed before the status dialog is shown, and a
                        // status dialog that is already visible is not shown again.
                        activity.waitDialog?.close()
                        if (activity.statusDialog?.isVisible == true) return
                        activity.lifecycleScope.launch(block = ShowStatusDialogCoroutine(activity))
                    }
                    // Statuses 101 to 103, 201, 202 and every unlisted status close the wait
                    // dialog and open the operation by its id; status 200 closes the payment
                    // instead.
                    101, 102, 103 -> {
                        activity.waitDialog?.close()
                        activity.openOperation(op.id, null)
                    }
                    200 -> {
                        activity.waitDialog?.close()
                        activity.closePayment(true)
                    }
                    201, 202 -> {
                        activity.waitDialog?.close()
                        activity.openOperation(op.id, null)
                    }
                    // Statuses 0, 2 and 3 show the wait dialog if needed and close nothing.
                    0, 2, 3 -> {
                        if (activity.waitDialog?.isVisible == true) return
                        activity.lifecycleScope.launch(block = ShowWaitDialogCoroutine(activity))
                    }
                    else -> {
                        activity.waitDialog?.close()
                        activity.openOperation(op.id, null)
                    }
                }
            }

            1 -> {
                // The cast cannot check element types, so a list holding non-WorkEntry items fails
                // only when the loop reads them.
                val working = value as List<WorkEntry>?
                val text = StatusText.syncWorkName()

                // Each entry is logged and its state forwarded in list order; a null or empty list
                // forwards state 6 under the same label.
                if (!working.isNullOrEmpty()) {
                    for (work in working) {
                        AppLogger.log(
                            DeviceUtils.logger,
                            "workmngObserve",
                            "$text | ${work.id}: ${AndroidUtils.stateName(work.state)}"
                        )
                        activity.workViewModel.updateWorkState(work.state, text)
                    }
                } else {
                    AppLogger.log(DeviceUtils.logger, "workmngObserve", "$text | EMPTY")
                    activity.workViewModel.updateWorkState(6, text)
                }
            }

            // Same flow as type 1, labelled with the upload work name.
            2 -> {
                val working = value as List<WorkEntry>?
                val text = StatusText.uploadWorkName()

                if (!working.isNullOrEmpty()) {
                    for (work in working) {
                        AppLogger.log(
                            DeviceUtils.logger,
                            "workmngObserve",
                            "$text | ${work.id}: ${AndroidUtils.stateName(work.state)}"
                        )
                        activity.workViewModel.updateWorkState(work.state, text)
                    }
                } else {
                    AppLogger.log(DeviceUtils.logger, "workmngObserve", "$text | EMPTY")
                    activity.workViewModel.updateWorkState(6, text)
                }
            }

            // Same flow as type 1, labelled with the check work name.
            3 -> {
                val working = value as List<WorkEntry>?
                val text = StatusText.checkWorkName()

                if (!working.isNullOrEmpty()) {
                    for (work in working) {
                        AppLogger.log(
                            DeviceUtils.logger,
                            "workmngObserve",
                            "$text | ${work.id}: ${AndroidUtils.stateName(work.state)}"
                        )
                        activity.workViewModel.updateWorkState(work.state, text)
                    }
                } else {
                    AppLogger.log(DeviceUtils.logger, "workmngObserve", "$text | EMPTY")
                    activity.workViewModel.updateWorkState(6, text)
                }
            }

            // INTERNET CHECK
            4 -> {
                val found = value as Boolean
                // Only a true value while the activity is resumed counts; a true that arrives
                // while paused is dropped, so a later emission must repeat it.
                if (!found || activity.lifecycle.currentState != Lifecycle.State.RESUMED) return

                AppLogger.log(DeviceUtils.logger, "INTERNET CHECK", "SERVER CONNECTION AVAILABLE NOW")
                val viewModel = activity.serverConnectViewModel
                // The view model flags and App.serverAvailable are set together, so the activity
                // and app-wide state agree that the server is reachable.
                viewModel.isChecking = false
                viewModel.connectionLost.value = false

                App.serverAvailable = true

                // The check button is refreshed only when the virtual card fragment is visible,
                // and any exception from it is caught so the observer keeps running.
                try {
                    if (activity.virtualCardFragment?.isVisible == true) {
                        AppLogger.log(DeviceUtils.logger, "VIR_POS", "updateCheckButton execute 0")
                        activity.virtualCardFragment?.updateCheckButton(false)
                    }
                } catch (e: Exception) { }
            }

            // GET ICON
            5 -> {
                val url = value as String
                AppLogger.log(DeviceUtils.logger, "getIcon", url)
                // The URL is stored before the visibility test, so it is kept even when the icon
                // is not shown now.
                activity.iconUrl = url

                // The icon is shown if the virtual card fragment is visible, in layout or resumed;
                // with no fragment all three tests fail and the call returns.
                if (activity.virtualCardFragment?.isVisible != true &&
                    activity.virtualCardFragment?.isInLayout != true &&
                    activity.virtualCardFragment?.isResumed != true) return

                val text = activity.getString(R.string.addr)
                activity.showIcon(text, activity.iconUrl, true)
            }

            else -> {
                val syncing = value as Boolean
                // Once startup is done, every later emission is ignored.
                if (activity.startupDone) return

                // A true value starts sync only when none is running; a false value or a running
                // sync marks startup done before finishing it, so this branch finishes startup at
                // most once.
                if (syncing && !activity.workViewModel.isSyncing) {
                    activity.startSync(false)
                } else {
                    activity.startupDone = true
                    activity.finishStartup()
                }
            }
        }
    }
}
