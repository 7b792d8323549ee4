/*
 * Applies one step of a transport card screen's NFC and status display to a
 * TransportCardChildFragment, picked by the integer action code given at construction. Each run
 * directly changes the fragment's image views, animations, status text, bottom panel state and
 * scroller. It must therefore run on the thread that owns those views, as the main-looper Handler
 * used in action 13 does. The codes fall into a few groups: status text updates, image swaps that
 * start or stop the read, search, transition, fail and success animations, and the warning panel
 * slide-up with its completion step. Action 13 schedules action 17, so the panel moves from HIDE
 * to SLIDEUP to SHOW across two runs.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import app.settings.AppLogger
import app.settings.DeviceUtils
import ru.cyvezo.transport.R

/**
 * card and action are fixed per instance, so each instance always performs the same step, and a
 * follow-up step needs a new instance, as action 13 builds one for 17.
 */
class CardAnimRunnable(val card: TransportCardChildFragment, val action:Int):Runnable {

    override fun run() {
        when (action) {
            0 -> {
                // Fragment.getString throws when the fragment is not attached to a context. The
                // empty catch drops that and any other failure, so the text update is simply
                // skipped.
                try {
                    card.cardStateDescription.visibility = View.VISIBLE
                    card.cardStateDescription.text = card.getString(R.string.status_message_reading)
                } catch (_: Exception) {
                }
            }
                1 -> {
                    // Stops the success animation only if it is running; otherwise the run changes
                    // nothing.
                    if (card.animNFCSuccess.isRunning) card.animNFCSuccess.stop()
                }
                2 -> {
                    // A running fail animation is only stopped. Only when it is not running does
                    // the read image replace the fail image and reading restart. After a failure,
                    // posting code 2 twice first stops the fail animation and then restarts
                    // reading.
                    if (card.animNFCFail.isRunning) card.animNFCFail.stop() else {
                        card.nfcReadImageView.visibility = View.VISIBLE
                        card.nfcFailImageView.visibility = View.INVISIBLE
                        card.animNFCRead.start()
                    }
                }
                3 -> {
                    if (card.animNFCSuccess.isRunning) card.animNFCSuccess.stop() else {
                        card.nfcReadImageView.visibility = View.VISIBLE
                        card.nfcSuccessImageView.visibility = View.INVISIBLE
                        card.animNFCRead.start()
                    }
                }
                // Codes 4 to 7 repeat the work of codes 0 to 3 step for step.
                4 ->  {
                	try {
                    	card.cardStateDescription.visibility = View.VISIBLE
                    	card.cardStateDescription.text = card.getString(R.string.status_message_reading)
                	} catch (_: Exception) {
                	}
                }
                5 -> {
                    if (card.animNFCSuccess.isRunning) card.animNFCSuccess.stop()
                }
                6 -> {
                    if (card.animNFCFail.isRunning) card.animNFCFail.stop() else {
                        card.nfcReadImageView.visibility = View.VISIBLE
                        card.nfcFailImageView.visibility = View.INVISIBLE
                        card.animNFCRead.start()
                    }
                }
                7 -> {
                    if (card.animNFCSuccess.isRunning) card.animNFCSuccess.stop() else {
                        card.nfcReadImageView.visibility = View.VISIBLE
                        card.nfcSuccessImageView.visibility = View.INVISIBLE
                        card.animNFCRead.start()
                    }
                }
                // Same pattern as the reading message, but it shows the waiting text.
                8 -> {
                	try {
                    	card.cardStateDescription.visibility = View.VISIBLE
                    	card.cardStateDescription.text = card.getString(R.string.status_message_waiting)
                	} catch (_: Exception) {

                	}
                }
                9 -> {
                    // Code 9 only asks the view model to refresh; no view is touched here.
                    card.virtualCardViewModel.refresh()
                }
                10 -> {
                	try {
                    	card.cardStateDescription.visibility = View.VISIBLE
                    	card.cardStateDescription.text =
		                    card.getString(R.string.status_message_disabledcard)
                	} catch (_: Exception) {

                	}
                }
                // Codes 11 and 20 both stop the read animation without changing any visibility.
                11 -> card.animNFCRead.stop()
                // Leaves fail as the only visible one of the fail, success, read and transition
                // images. The search and off images keep their current visibility.
                12 -> {
                    card.nfcFailImageView.visibility = View.VISIBLE
                    card.nfcSuccessImageView.visibility = View.INVISIBLE
                    card.nfcReadImageView.visibility = View.INVISIBLE
                    card.nfcTransitionImageView.visibility = View.INVISIBLE
                    card.animNFCFail.start()
                }
                13 -> {
                    AppLogger.log(DeviceUtils.logger,"ANIM","UP INTERNAL")
                    // The slide-up starts only from HIDE and only while the balance button is not
                    // visible. In SLIDEUP or SHOW the run does nothing, so repeated posts of 13
                    // never restart an animation that is already running.
                    if (card.bottomPanelState == PanelState.HIDE && card.buttonBalance.visibility!=View.VISIBLE) {
                        card.stopWarningAnimations()
                        card.bottomPanelState = PanelState.SLIDEUP
                        // The animation is loaded fresh and stored on the fragment, and its
                        // duration is forced to 150 ms. That same value is then the delay for code
                        // 17, so 17 runs about when the slide ends.
                        card.slideUpAnimation = AnimationUtils.loadAnimation(card.requireContext(), R.anim.slide_up)
                        card.slideUpAnimation?.duration = 150
                        card.warningContainer?.startAnimation(card.slideUpAnimation)
                        card.warningContainer?.visibility = View.VISIBLE
                        // 17 marks the panel as shown once the slide-up has finished
                        Handler(Looper.getMainLooper()).postDelayed(CardAnimRunnable(card, 17), card.slideUpAnimation!!.duration)
                    }
                }
                // Code 14 sets the same disabled-card text as code 10 but leaves the description's
                // visibility unchanged.
                14 -> {
                	try {
                    	card.cardStateDescription.text =
		                    card.getString(R.string.status_message_disabledcard)
                	} catch (_: Exception) {

                	}
                }
                15 -> {
                    card.nfcTransitionImageView.visibility = View.INVISIBLE
                    card.nfcReadImageView.visibility = View.INVISIBLE
                    card.nfcFailImageView.visibility = View.INVISIBLE
                    card.nfcSearchImageView.visibility = View.INVISIBLE
                    card.nfcSuccessImageView.visibility = View.INVISIBLE
                    // Every state image is hidden first. nfcOffImageView is then the only image
                    // left visible, and only when isNfcTurnedOff is true.
                    card.nfcOffImageView.visibility =
                        if (DeviceUtils.isNfcTurnedOff()) View.VISIBLE else View.INVISIBLE
                    // The description is shown only if NFC is turned off and no warning description
                    // is visible, so the two texts never show together.
                    card.cardStateDescription.visibility =
                        if (DeviceUtils.isNfcTurnedOff() && card.cardStateWarningDescription.visibility != View.VISIBLE) View.VISIBLE else View.INVISIBLE
                }
                16 -> {
                    // Code 16 only hands the work to the card scroller's requestTransform.
                    card.cardScroller.requestTransform()
                }
                17 -> {
                    // Only SLIDEUP is promoted. If the state changed during the delay, the late
                    // run leaves the new state as it is.
                    if (card.bottomPanelState == PanelState.SLIDEUP) card.bottomPanelState = PanelState.SHOW
                }
                18 -> {
                    try {
                        // The second log line appears only if getString and the text assignment
                        // both succeeded. Unlike most text codes, this one does not change
                        // visibility.
                        AppLogger.log(DeviceUtils.logger,"CARD_DISABLE","SET TEXT")
                        card.cardStateDescription.text =
                            card.getString(R.string.status_message_cardcofusedisabled)
                        AppLogger.log(DeviceUtils.logger,"CARD_DISABLE","SET TEXT OK")
                    } catch (_: Exception) {
                    }
                }
                19 -> {
                	try {
                    	card.cardStateDescription.visibility = View.VISIBLE
                    	card.cardStateDescription.text =
		                    card.getString(R.string.status_message_history)
                	} catch (_: Exception) {

                	}
                }
                20 -> card.animNFCRead.stop()
                21 -> {
                    // Hides every other state image, including the NFC-off image, so success is
                    // the only one shown.
                    card.nfcSuccessImageView.visibility = View.VISIBLE
                    card.nfcTransitionImageView.visibility = View.INVISIBLE
                    card.nfcReadImageView.visibility = View.INVISIBLE
                    card.nfcFailImageView.visibility = View.INVISIBLE
                    card.nfcSearchImageView.visibility = View.INVISIBLE
                    card.nfcOffImageView.visibility = View.INVISIBLE
                    card.animNFCSuccess.start()
                }
                22 -> {
                    // Code 22 starts the search animation without touching any visibility.
                    card.animNFCSearch.start()
                }
                23 -> {
                    // Codes 23 to 28 each swap one stage image for the next: 23 search to
                    // transition, 24 search to fail, 25 hides search only, 26 transition to
                    // search, 27 transition to read, and 28 transition to fail.
                    card.nfcTransitionImageView.visibility = View.VISIBLE
                    card.nfcSearchImageView.visibility = View.INVISIBLE
                    card.animNFCTransition.start()
                }
                24 -> {
                    card.nfcFailImageView.visibility = View.VISIBLE
                    card.nfcSearchImageView.visibility = View.INVISIBLE
                    card.animNFCFail.start()
                }
                25 -> {
                    card.nfcSearchImageView.visibility = View.INVISIBLE
                }
                26 -> {
                    card.nfcSearchImageView.visibility = View.VISIBLE
                    card.nfcTransitionImageView.visibility = View.INVISIBLE
                    card.animNFCSearch.start()
                }
                27 -> {
                    card.nfcReadImageView.visibility = View.VISIBLE
                    card.nfcTransitionImageView.visibility = View.INVISIBLE
                    card.animNFCRead.start()
                }
                28 -> {
                    card.nfcFailImageView.visibility = View.VISIBLE
                    card.nfcTransitionImageView.visibility = View.INVISIBLE
                    card.animNFCFail.start()
                }
                else ->  {
                    // Any code not matched above, including negative codes or codes above 28,
                    // lands here. It shows search, hides read and starts searching, and leaves all
                    // other images as they were.
                    card.nfcSearchImageView.visibility = View.VISIBLE
                    card.nfcReadImageView.visibility = View.INVISIBLE
                    card.animNFCSearch.start()
                }
            }
    }

}
