/*
 * Updates the NFC card screen of a FastPayFragment, one action per instance, chosen by the integer
 * mode passed in. Each run() reads and changes the fragment's views, drawable animations and
 * warning panel state directly. Because it changes views, it must run on the main thread, and mode
 * 19 posts a follow-up instance to the main looper that way. Several modes come in pairs or groups
 * meant to run in sequence: stopping an animation first and restarting later, or sliding the panel
 * up and then marking it shown. Modes outside 0..28 fall to the fail animation.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import app.settings.AppLogger
import app.settings.DeviceUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity

/**
 * The instance keeps no state of its own; mode alone decides which branch of run() executes, and a
 * new instance is made for each action.
 */
class CardStateUpdater(
    val fragment: FastPayFragment,
    val mode: Int
) : Runnable {

    override fun run() {
    
        when (mode) {
            0 -> {
                // Fragment.getString throws once the fragment is detached. Mode 0 logs that case,
                // while the other text modes drop it silently.
                try {
                    fragment.cardStateDescription.visibility = View.VISIBLE
                    fragment.cardStateDescription.text = fragment.getString(R.string.locked_card_status)
                } catch (ex: Exception) {
                    AppLogger.log(DeviceUtils.logger, "CARD_ACTION", "ERROR")
                }
            }
            // Modes 1 and 6 both stop only the read animation. Visibility of its image is left
            // unchanged.
            1 -> fragment.animNFCRead.stop()
            2 -> {
                // The fail image becomes the only visible one among success, read and transition.
                // The search and off icons keep whatever visibility they had.
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }
            3 -> {
                // Mode 3 clears every animated NFC image. Only the NFC-off icon may remain,
                // depending on the current NFC state.
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.nfcFailImageView.visibility = View.INVISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                // Показ/скрытие значка выключенного NFC
                fragment.nfcOffImageView.visibility = if (DeviceUtils.isNfcTurnedOff()) View.VISIBLE else View.INVISIBLE
                // Подсказка видна, только если не показано предупреждение
                fragment.cardStateDescription.visibility = if (DeviceUtils.isNfcTurnedOff()) {
                    // Example: NFC off and warning hidden gives a visible description. NFC off and
                    // warning visible gives an invisible one. NFC on always hides it.
                    if (fragment.cardStateWarningDescription.visibility == View.VISIBLE) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    View.INVISIBLE
                }
            }

            // Unlike modes 0 and 5, this changes the text only. Visibility stays as it was.
            4 -> try {
                AppLogger.log(DeviceUtils.logger, "CARD_DISABLE", "SET TEXT")
                fragment.cardStateDescription.text = fragment.getString(R.string.card_disabled)

                AppLogger.log(DeviceUtils.logger, "CARD_DISABLE", "SET TEXT OK")
            } catch (_: Exception) {}
            5 -> try {
                fragment.cardStateDescription.visibility = View.VISIBLE
                fragment.cardStateDescription.text = fragment.getString(R.string.card_status_error)
            } catch (_: Exception) {}
            6 -> fragment.animNFCRead.stop()
            7 -> {
                fragment.nfcSuccessImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.INVISIBLE
                fragment.nfcFailImageView.visibility = View.INVISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.nfcOffImageView.visibility = View.INVISIBLE
                fragment.animNFCSuccess.start()
            }
            8 -> try {
                fragment.cardStateDescription.visibility = View.VISIBLE
                fragment.cardStateDescription.text = fragment.getString(R.string.successfully_read_sale)
            } catch (_: Exception) {}


            9 -> if (fragment.animNFCSuccess.isRunning) fragment.animNFCSuccess.stop()
            // Posting mode 10 twice after a failure first stops the running fail animation. The
            // second post then finds it stopped and switches back to the read image with its
            // animation. Mode 11 does the same for the success animation.
            10 -> if (fragment.animNFCFail.isRunning) {
                fragment.animNFCFail.stop()
            } else {
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.nfcFailImageView.visibility = View.INVISIBLE
                fragment.animNFCRead.start()
            }
            11 -> if (fragment.animNFCSuccess.isRunning) {
                fragment.animNFCSuccess.stop()
            } else {
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                fragment.animNFCRead.start()
            }

            // Modes 12 to 15 repeat the actions of modes 8 to 11.
            12 -> try {
                fragment.cardStateDescription.visibility = View.VISIBLE
                fragment.cardStateDescription.text = fragment.getString(R.string.successfully_read_sale)
            } catch (_: Exception) {}
            13 -> if (fragment.animNFCSuccess.isRunning) fragment.animNFCSuccess.stop()
            14 -> if (fragment.animNFCFail.isRunning) {
                fragment.animNFCFail.stop()
            } else {
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.nfcFailImageView.visibility = View.INVISIBLE
                fragment.animNFCRead.start()
            }
            15 -> if (fragment.animNFCSuccess.isRunning) {
                fragment.animNFCSuccess.stop()
            } else {
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.nfcSuccessImageView.visibility = View.INVISIBLE
                fragment.animNFCRead.start()
            }

            16 -> try {
                fragment.cardStateDescription.visibility = View.VISIBLE
                fragment.cardStateDescription.text = fragment.getString(R.string.card_status_unavailable)
            } catch (_: Exception) {}

            // Mode 17 asks the fragment's virtual card view model to reload. It has no view
            // changes of its own.
            17 -> fragment.virtualCardViewModel.reload()
            18 -> try {
                // Both a detached fragment and a host activity that is not FastPayActivity end in
                // the swallowed exception, so the event is simply not delivered.
                val activity = fragment.requireActivity() as FastPayActivity
                activity.onFragmentEvent()
            } catch (_: Exception) {}

            19 -> {
                AppLogger.log(DeviceUtils.logger, "ANIM", "UP INTERNAL")
                // The slide-up starts only from HIDE and while the balance button is not visible.
                // Any other state makes mode 19 a no-op apart from the log line.
                if (fragment.warningSlideState == PanelState.HIDE) {
                    if (fragment.buttonBalance.visibility != View.VISIBLE) {
                        fragment.hideWarning()
                        // The state is set to SLIDEUP before the animation starts, so a repeated
                        // mode 19 during the slide fails the HIDE check.
                        fragment.warningSlideState = PanelState.SLIDEUP
                        // The loaded animation is stored on the fragment with its duration forced
                        // to 150 ms. The delayed follow-up below reads this same value.
                        fragment.slideUpAnimation = AnimationUtils.loadAnimation(
                            fragment.requireContext(),
                            R.anim.slide_up
                        )?.apply { duration = 150L }
                        fragment.warningView?.startAnimation(fragment.slideUpAnimation)
                        fragment.warningView?.visibility = View.VISIBLE
                        // Mode 22 runs once the 150 ms slide has had time to finish and completes
                        // the HIDE, SLIDEUP, SHOW sequence.
                        Handler(Looper.getMainLooper()).postDelayed(
                            CardStateUpdater(fragment, 22),
                            fragment.slideUpAnimation!!.duration
                        )
                    }
                }
            }

            20 -> fragment.cardScroller.requestTransform()

            21 -> try {
                fragment.cardStateDescription.text = fragment.getString(R.string.locked_card_status)
            } catch (_: Exception) {}
            // The state moves to SHOW only if it is still SLIDEUP. A change made during the slide
            // is not overwritten.
            22 -> if (fragment.warningSlideState == PanelState.SLIDEUP) {
                fragment.warningSlideState = PanelState.SHOW
            }
            // Modes 23 to 28 step the search, transition and read images. Each one makes the next
            // image visible, hides the one it replaces and starts its animation.
            23 -> fragment.animNFCSearch.start()
            24 -> {
                fragment.nfcTransitionImageView.visibility = View.VISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.animNFCTransition.start()
            }
            25 -> {
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcSearchImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }
            26 -> fragment.nfcSearchImageView.visibility = View.INVISIBLE
            27 -> {
                fragment.nfcSearchImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCSearch.start()
            }
            28 -> {
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCRead.start()
            }
            else -> {
                // Every unmatched mode, negative numbers and values above 28 included, shows the
                // fail image from the transition state.
                fragment.nfcFailImageView.visibility = View.VISIBLE
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.animNFCFail.start()
            }
        }
    }
}
