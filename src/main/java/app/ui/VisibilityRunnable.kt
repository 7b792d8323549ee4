package app.ui

import app.di.PushBridge
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The delayed steps of PushBridge.changeCardState, chosen by kind:
 * - 2: the state shown while a fast pay was awaited is over. Unless another state change came
 *   meanwhile (it clears App.isChangingState), the screen shows the last card state again.
 * - 3: the home-screen widgets are redrawn with the new card state.
 * Other kinds do nothing. Failures, such as no screen to update, are ignored.
 */
class VisibilityRunnable(val kind: Int) : Runnable {

    override fun run() {
        try {
            when (kind) {
                2 -> {
                    if (!App.isChangingState) return
                    App.isChangingState = false
                    when (val activity = App.currentActivity) {
                        is FastPayActivity -> activity.virtualCardViewModel.updateCardState(App.lastCardState)
                        is NewMainActivity -> activity.virtualCardViewModel.updateCardState(App.lastCardState)
                    }
                }
                3 -> PushBridge.sendWidgetUpdates()
            }
        } catch (e: Exception) {
        }
    }
}
