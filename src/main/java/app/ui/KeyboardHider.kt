package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import app.settings.AppLogger
import app.settings.DeviceUtils
import ru.cyvezo.transport.fragment.RegionMapViewModel

/** Скрывает клавиатуру; при kind 0 также пишет событие в журнал, перезагружает данные регионов и подписывается на их загрузку. */
internal class KeyboardHider(
    private val target: CodeEntryView,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val imm = target.requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // currentFocus is null when no view has focus; a null token then leaves the
                // keyboard as it is.
                val view = target.requireActivity().getCurrentFocus()
                imm.hideSoftInputFromWindow(
                    view?.getWindowToken(),
                    0
                )
                AppLogger.log(DeviceUtils.logger, "SIGNUP", "UPDATE DATA")
                RegionMapViewModel.reload(target.regionViewModel.value)
                // This is set before observing because LiveData hands its current value to a new
                // active observer straight away.
                target.refreshPending = true
                // Tied to viewLifecycleOwner, so the observer is dropped when the fragment's view
                // is destroyed.
                target.regionViewModel.value.isLoading.observe(
                    target.viewLifecycleOwner,
                    CodeObserver(target, 4)
                )
            }
            else -> {
                val imm = target.requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view = target.requireActivity().getCurrentFocus()
                imm.hideSoftInputFromWindow(
                    view?.getWindowToken(),
                    0
                )
            }
        }
    }
}
