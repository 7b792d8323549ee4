package app.background

import main.PinPadFragment

/** A step after the PIN pad's error shake (VibrationAnimationListener types 3 and up, which nothing starts here). */
class PinErrorRunnable(val fragment: PinPadFragment, val kind: Int) : Runnable {
    override fun run() {}
}
