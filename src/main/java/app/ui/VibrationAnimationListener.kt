/*
 * Responds to animated drawable events. For type 2 it plays a short vibration when the animation
 * starts. When an animation ends, it posts a follow-up runnable to one of the host's views. Types
 * 0 and 1 pick the NfcStateUpdater code from the fragment's nfcState; type 2 posts nothing; any
 * other type posts a PinErrorRunnable.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import main.PinPadFragment
import app.background.PinErrorRunnable

/**
 * The host type depends on animationType: 0 to 2 need a BleVCardDialogFragment, and any other
 * value needs a PinPadFragment. A wrong host makes the cast throw.
 */
class VibrationAnimationListener(
    val host: Fragment,
    val animationType: Int
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationStart(drawable: Drawable) {
        if (animationType == 2) {
            super.onAnimationStart(drawable)
            val fragment = host as BleVCardDialogFragment
            // From API 26 each of the seven timings, 300 ms in total, plays at its paired
            // amplitude; older levels reuse the timings as an off/on pattern without amplitudes.
            // -1 means no repeat.
            val timings = longArrayOf(25, 75, 25, 50, 25, 75, 25)
            val amplitudes = intArrayOf(100, 150, 100, 125, 100, 150, 100)
            val sdkInt = Build.VERSION.SDK_INT
            try {
                // API 31 and above reach the vibrator through VibratorManager; earlier levels
                // request Vibrator directly.
                val vibrator = if (sdkInt >= 31) {
                    (ContextCompat.getSystemService(fragment.requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
                } else {
                    ContextCompat.getSystemService(fragment.requireContext(), Vibrator::class.java)
                }
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (sdkInt >= 26) {
                        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                    } else {
                        vibrator.vibrate(timings, -1)
                    }
                }
            } catch (_: Exception) {
            }
        } else {
            super.onAnimationStart(drawable)
        }
    }

    override fun onAnimationEnd(drawable: Drawable) {
        // Type 0 posts code 14, 15 or 16 for searching, failed or any other state. Type 1 posts 17
        // or 18 and nothing for other states.
        when (animationType) {
            0 -> {
                val fragment = host as BleVCardDialogFragment
                if (fragment.nfcState == fragment.STATE_SEARCHING) {
                    fragment.nfcSearchImageView.post(NfcStateUpdater(fragment, 14))
                } else if (fragment.nfcState == fragment.STATE_FAILED) {
                    fragment.nfcSearchImageView.post(NfcStateUpdater(fragment, 15))
                } else {
                    fragment.nfcSearchImageView.post(NfcStateUpdater(fragment, 16))
                }
            }
            1 -> {
                val fragment = host as BleVCardDialogFragment
                if (fragment.nfcState == fragment.STATE_SEARCHING) {
                    fragment.nfcReadImageView.post(NfcStateUpdater(fragment, 17))
                } else if (fragment.nfcState == fragment.STATE_FAILED) {
                    fragment.nfcReadImageView.post(NfcStateUpdater(fragment, 18))
                }
            }
            2 -> {}
            else -> {
                val fragment = host as PinPadFragment
                fragment.mImageViewPINErrorView.post(PinErrorRunnable(fragment, 2))
            }
        }
    }
}
