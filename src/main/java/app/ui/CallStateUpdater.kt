/*
 * Applies one change to a call screen's visible state, chosen by an integer code: the title and
 * description text, which phone and wave images are visible, and which animations start or stop.
 * Every branch reads and writes the same views and animation objects on [screen], and many
 * branches check `isRunning` on those animations first. So the result of a code depends on which
 * animations earlier runs left going. Running an instance does not switch threads; whoever runs it
 * decides which thread touches the views. Only the text-setting branches catch exceptions.
 */
package app.ui

import android.annotation.SuppressLint
import android.view.View
import ru.cyvezo.transport.R

// Runs one of the screen's UI updates; [state] selects which one.
class CallStateUpdater (val screen: CallFragment, val state :Int): Runnable {
    @SuppressLint("RestrictedApi")
    override fun run() {
        // Codes with no branch of their own, such as 29 or -1, fall through to the final branch,
        // which shows the outgoing phone image.
        when (state) {
            0 -> {
                // Any exception from the string lookup or the text assignment is discarded, so the
                // previous title and description stay on screen.
                try {
                    screen.title.text =  screen.getString(R.string.closed)
                    screen.description.text =  screen.getString(R.string.closed_info)
                }catch (e:Exception){}
            }
            // Hides every phone and wave image, makes only the disabled phone image visible, then
            // starts its animation.
            1 ->{
                screen.waveSlowImageView.visibility = View.INVISIBLE
                screen.waveFastImageView.visibility = View.INVISIBLE
                screen.phoneInImageView.visibility = View.INVISIBLE
                screen.phoneInX2ImageView.visibility = View.INVISIBLE
                screen.phoneOutImageView.visibility = View.INVISIBLE
                screen.phoneReadImageView.visibility = View.INVISIBLE
                screen.phoneErrorImageView.visibility = View.INVISIBLE
                screen.phoneDisableImageView.visibility = View.VISIBLE
                screen.animCardDisable.start()

            }
            // Clears the read and error images without stopping their animations.
            2 -> {
                screen.phoneErrorImageView.visibility = View.INVISIBLE
                screen.phoneReadImageView.visibility = View.INVISIBLE
            }
            3 -> {
                try {
                    screen.title.text =  screen.getString(R.string.progress)
                    screen.description.text =  screen.getString(R.string.progress_info)


                    // The check makes this branch a no-op for the animation when it is already
                    // stopped.
                    if( screen.animCardDisable.isRunning)  screen.animCardDisable.stop()

                }catch (e:Exception){}
            }
            4 -> {
                // While the error animation runs, this run only stops it and makes no other
                // change. A later run of code 4 shows the read state.
                if(screen.animCardError.isRunning){
                    screen.animCardError.stop()
                }
                else {
                    // An already running wave, slow or fast, is left as it is. The fast wave
                    // starts only when neither wave is running.
                    if(screen.animWaveSlow.isRunning || screen.animWaveFast.isRunning){
                        //wait
                    }
                    else {
                        screen.waveFastImageView.visibility  =View.VISIBLE
                        screen.animWaveFast.start()
                    }

                    screen.phoneReadImageView.visibility = View.VISIBLE
                    screen.phoneErrorImageView.visibility  = View.INVISIBLE

                    screen.animCardRead.start()
                }
            }
            5 -> {
                // Together, the nested checks start the fast wave only when neither wave is
                // running.
                if(!screen.animWaveSlow.isRunning)
                    if(!screen.animWaveFast.isRunning){
                        screen.waveFastImageView.visibility  = View.VISIBLE
                        screen.animWaveFast.start()
                    }
                // Under code 5 the double-card image and animation appear only when `x2Mode` is
                // set; code 24 does the same without this check.
                if(screen.x2Mode){
                    screen.phoneInX2ImageView.visibility = View.VISIBLE
                    screen.phoneOutImageView.visibility = View.INVISIBLE
                    screen.animCardInX2.start()
                }
            }
            6 -> {

                try {
                    // An error code of -22 selects the blocked text; any other value selects the
                    // general processing-error title. The description is the same in both cases.
                    screen.title.text =  screen.getString(if(screen.errorCode==-22) R.string.rfid_blocked else R.string.processing_error)
                    screen.description.text =  screen.getString(R.string.processing_error_info)
                }catch (e:Exception){

                }
            }
            7 -> {
                // Stops with no `isRunning` check, unlike code 3.
                screen.animCardDisable.stop()
            }
            8 -> {
                screen.animCardRead.stop()
            }
            9 -> {
                screen.phoneErrorImageView.visibility = View.VISIBLE
                screen.animCardError.start()
            }
            // Codes 10 and 16 set the same texts, as do codes 0, 11 and 22.
            10 -> {
                try {
                    screen.title.text =  screen.getString(R.string.not_connected)
                    screen.description.text =  screen.getString(R.string.not_connected_info)
                }catch (e: java.lang.Exception){}
            }
            11 -> {
                try {
                    screen.title.text =  screen.getString(R.string.closed)
                    screen.description.text =  screen.getString(R.string.closed_info)
                }catch (e: java.lang.Exception){}
            }
            12 -> {
                screen.animWaveSlow.start()
            }
            13 -> {
                // Shows the fast wave, hides the slow wave and then starts the fast animation.
                // Code 15 starts the same animation but changes no visibility.
                screen.waveFastImageView.visibility = View.VISIBLE
                screen.waveSlowImageView.visibility = View.INVISIBLE
                screen.animWaveFast.start()
            }
            14 -> {

                // Mirror of code 13: shows the slow wave and starts its animation.
                screen.waveSlowImageView.visibility = View.VISIBLE
                screen.waveFastImageView.visibility = View.INVISIBLE
                screen.animWaveSlow.start()
            }
            15 -> {
                screen.animWaveFast.start()
            }
            16 -> {
                try {
                    screen.title.text =  screen.getString(R.string.not_connected)
                    screen.description.text =  screen.getString(R.string.not_connected_info)
                }catch (e: java.lang.Exception){}
            }
            17 -> {
                screen.animCardDisable.start()
            }
            18 -> {
                screen.phoneDisableImageView.visibility = View.INVISIBLE
            }
            19 -> {
                // The outgoing animation starts only when `mode` is 0 and none of the read,
                // double-card, incoming or outgoing animations is running. With `mode` 1, for
                // example, nothing changes.
                if(screen.mode==0 )
                    if(!screen.animCardRead.isRunning)
                        if(!screen.animCardInX2.isRunning)
                            if(!screen.animCardIn.isRunning)
                                if(!screen.animCardOut.isRunning){
                                    screen.phoneOutImageView.visibility = View.VISIBLE
                                    screen.phoneInImageView.visibility = View.INVISIBLE
                                    screen.animCardOut.start()
                                }
            }
            20 -> {
                screen.phoneReadImageView.visibility = View.VISIBLE
                screen.phoneInImageView.visibility = View.INVISIBLE
                screen.animCardRead.start()
            }
            21 -> {
                screen.phoneErrorImageView.visibility = View.VISIBLE
                screen.phoneInImageView.visibility = View.INVISIBLE
                screen.animCardError.start()
            }
            22 -> {
                try {
                    screen.title.text =  screen.getString(R.string.closed)
                    screen.description.text =  screen.getString(R.string.closed_info)
                }catch (e: java.lang.Exception){}
            }
            23 -> {
                // Inside `mode` 0 there are two separate checks. The slow wave starts only if no
                // wave is running. The incoming card starts only if neither the read nor the error
                // animation is running.
                if(screen.mode==0 ){
                    if(!screen.animWaveSlow.isRunning)
                        if(!screen.animWaveFast.isRunning){
                            screen.waveSlowImageView.visibility  = View.VISIBLE
                            screen.animWaveSlow.start()
                        }
                    if(!screen.animCardRead.isRunning)
                        if(!screen.animCardError.isRunning){
                            screen.phoneInImageView.visibility = View.VISIBLE
                            screen.phoneOutImageView.visibility = View.INVISIBLE
                            screen.animCardIn.start()
                        }
                }
            }
            24 -> {
                if(!screen.animWaveSlow.isRunning)
                    if(!screen.animWaveFast.isRunning){
                        screen.waveFastImageView.visibility  = View.VISIBLE
                        screen.animWaveFast.start()
                    }
                // The double-card animation starts whether or not it or any other card animation
                // is already running.
                screen.phoneInX2ImageView.visibility = View.VISIBLE
                screen.phoneOutImageView.visibility = View.INVISIBLE
                screen.animCardInX2.start()
            }
            25 -> {
                screen.phoneInX2ImageView.visibility = View.VISIBLE
                screen.phoneOutImageView.visibility = View.INVISIBLE
                screen.animCardInX2.start()
            }
            26 -> {
                // Leaves the double-card state for the outgoing state.
                screen.phoneOutImageView.visibility = View.VISIBLE
                screen.phoneInX2ImageView.visibility = View.INVISIBLE
                screen.animCardOut.start()
            }
            27 -> {
                // Code 27 ends a double-card step in the read state, and code 28 ends it in the
                // error state.
                screen.phoneReadImageView.visibility = View.VISIBLE
                screen.phoneInX2ImageView.visibility = View.INVISIBLE
                screen.animCardRead.start()
            }
            28 -> {
                screen.phoneErrorImageView.visibility = View.VISIBLE
                screen.phoneInX2ImageView.visibility = View.INVISIBLE
                screen.animCardError.start()
            }
            else -> {
                // The read image is hidden here, but the error or double-card images that other
                // codes may have shown are left as they are.
                screen.phoneOutImageView.visibility = View.VISIBLE
                screen.phoneReadImageView.visibility = View.INVISIBLE

                screen.animCardOut.start()

            }
        }
    }
}
