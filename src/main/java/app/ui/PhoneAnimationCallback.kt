/*
 * Reacts to the start and end of animated drawables on an ActivityHostFragment by posting
 * follow-up runnables to the host's image views, so each next step runs from that view's message
 * queue rather than inside the callback. kind, fixed per instance, picks which view and branch
 * apply; on end, the host's current state picks the next runnable, and a state matching no branch
 * posts nothing. Start branches also toggle host.isAnimating, and kind 7 fires a short vibration.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

// Drives the phone animation sequence from drawable animation callbacks; kind selects the animated view
class PhoneAnimationCallback(val host: ActivityHostFragment, val kind: Int) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationStart(drawable: Drawable) {
        // Kinds 0, 1 and any kind outside 2 to 7 reach only the superclass call; kinds 3, 5, 6 and
        // 7 clear isAnimating while kind 4 sets it before posting.
        when (kind) {
            2 -> {
                super.onAnimationStart(drawable)
                host.phoneDisableImageView.post(CallStateUpdater(host, 16))
            }
            3 -> {
                super.onAnimationStart(drawable)
                host.phoneInImageView.post(VisibilityRunnable(View.VISIBLE))
                host.isAnimating = false
            }
            4 -> {
                super.onAnimationStart(drawable)
                host.isAnimating = true
                host.phoneOutImageView.post(CallStateUpdater(host, 22))
            }
            5 -> {
                super.onAnimationStart(drawable)
                host.phoneInX2ImageView.post(VisibilityRunnable(View.VISIBLE))
                host.isAnimating = false
            }
            6 -> {
                super.onAnimationStart(drawable)
                host.phoneReadImageView.post(DelayedAnimationStep(host, 2))
                host.isAnimating = false
            }
            7 -> {
                super.onAnimationStart(drawable)
                host.phoneReadImageView.post(DelayedAnimationStep(host, 6))
                host.isAnimating = false
                // The step posted above is already queued, so any exception in here, such as
                // requireContext failing once the fragment is detached, only skips the vibration.
                try {
                    // Each timing is one segment in milliseconds, 300 ms in total; amplitudes use
                    // the 1 to 255 scale, and the -1 below means play once without repeating.
                    val timings = longArrayOf(25, 75, 25, 50, 25, 75, 25)
                    val amplitudes = intArrayOf(100, 150, 100, 125, 100, 150, 100)
                    // API 31 and later reach the vibrator through VibratorManager; older releases
                    // ask for Vibrator directly.
                    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        (ContextCompat.getSystemService(host.requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
                    } else {
                        ContextCompat.getSystemService(host.requireContext(), Vibrator::class.java)
                    }
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // Below API 26 the amplitudes are dropped and the legacy call reads the
                        // same array as alternating off and on durations, starting with a 25 ms
                        // pause.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1)) else vibrator.vibrate(timings, -1)
                    }
                } catch (_: Exception) {}
            }
            else -> super.onAnimationStart(drawable)
        }
    }

    override fun onAnimationEnd(drawable: Drawable) {
        when (kind) {
            // host.state is compared in branch order, so if stateX or stateZ shares a value with 0
            // the earlier branch wins.
            0 -> when (host.state) {
                0, host.stateZ -> host.waveSlowImageView.post(CallStateUpdater(host, 12))
                host.stateX -> host.waveSlowImageView.post(CallStateUpdater(host, 13))
            }
            1 -> when (host.state) {
                0, host.stateZ -> host.waveFastImageView.post(CallStateUpdater(host, 14))
                host.stateX -> host.waveFastImageView.post(CallStateUpdater(host, 15))
            }
            2 -> if (host.state == host.stateY) {
                host.phoneDisableImageView.post(CallStateUpdater(host, 17))
            } else {
                host.phoneDisableImageView.post(CallStateUpdater(host, 18))
            }
            3 -> when (host.state) {
                // State 0 waits two seconds before the next update; kind 4 below posts with zero
                // delay, which still defers the runnable to the queue rather than running it now.
                0 -> host.phoneInImageView.postDelayed(CallStateUpdater(host, 19), 2000L)
                host.stateX -> host.phoneInImageView.post(CallStateUpdater(host, 20))
                host.stateZ -> host.phoneInImageView.post(CallStateUpdater(host, 21))
            }
            4 -> when (host.state) {
                0 -> host.phoneOutImageView.postDelayed(CallStateUpdater(host, 23), 0L)
                host.stateX -> host.phoneOutImageView.post(CallStateUpdater(host, 24))
                host.stateZ -> host.phoneOutImageView.post(CallStateUpdater(host, 25))
            }
            5 -> when (host.state) {
                0 -> host.phoneInX2ImageView.post(CallStateUpdater(host, 26))
                host.stateX -> host.phoneInX2ImageView.post(CallStateUpdater(host, 27))
                host.stateZ -> host.phoneInX2ImageView.post(CallStateUpdater(host, 28))
            }
            6 -> when (host.state) {
                0 -> host.phoneReadImageView.post(CallStateUpdater(host, 29))
                host.stateX -> host.phoneReadImageView.post(DelayedAnimationStep(host, 0))
                host.stateZ -> host.phoneReadImageView.post(DelayedAnimationStep(host, 1))
            }
            else -> when (host.state) {
                0 -> host.phoneErrorImageView.post(DelayedAnimationStep(host, 3))
                host.stateX -> host.phoneErrorImageView.post(DelayedAnimationStep(host, 4))
                host.stateZ -> host.phoneErrorImageView.postDelayed(DelayedAnimationStep(host, 5), 3000L)
            }
        }
    }
}
