/*
 * Adds haptics and chains the next step of the NFC card animations in FastPayFragment, acting as
 * the callback of an animated drawable. The mode fixed at construction selects the behaviour. When
 * the animation starts, modes 0 and 4 play a one-shot vibration. When it ends, mode 0 and unlisted
 * modes launch a coroutine on the fragment's lifecycleScope, while modes 1 to 3 read nfcState and
 * post a follow-up runnable to the matching image view.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import kotlinx.coroutines.launch

class NfcAnimationListener(
    private val fragment: FastPayFragment,
    private val mode: Int
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationStart(drawable: Drawable) {
        if (mode == 0) {
            super.onAnimationStart(drawable)
            try {
                // Timings and amplitudes pair by index, so both arrays must keep the same length;
                // this pattern lasts 25+75+25+50+25+75+25 = 300 ms, and -1 plays it once without
                // repeating.
                val timings = longArrayOf(25L, 75L, 25L, 50L, 25L, 75L, 25L)
                val amplitudes = intArrayOf(100, 150, 100, 125, 100, 150, 100)
                // API 31 and later take the default vibrator from VibratorManager, while older
                // releases ask for Vibrator directly.
                val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    (ContextCompat.getSystemService(fragment.requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    ContextCompat.getSystemService(fragment.requireContext(), Vibrator::class.java)
                }
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                    } else {
                        // Below API 26 the amplitudes are dropped and the pattern's first entry is
                        // read as an off delay, so the buzz starts after 25 ms of silence and then
                        // alternates off and on.
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(timings, -1)
                    }
                }
            } catch (_: Exception) {}
        } else if (mode == 4) {
            super.onAnimationStart(drawable)
            try {
                // This pattern lasts 225 ms in total; the zero-length second step adds no time, so
                // on API 26 and later the segments at amplitudes 100 and 125 run back to back.
                val patternTimings = longArrayOf(50L, 0L, 50L, 25L, 75L, 25L)
                val patternAmps = intArrayOf(100, 0, 125, 100, 150, 100)
                val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    (ContextCompat.getSystemService(fragment.requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    ContextCompat.getSystemService(fragment.requireContext(), Vibrator::class.java)
                }
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(patternTimings, patternAmps, -1))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(patternTimings, -1)
                    }
                }
            } catch (_: Exception) {}
        } else {
            super.onAnimationStart(drawable)
        }
    }

    /**
     * Вызывается, когда одна итерация анимации завершена.
     */
    override fun onAnimationEnd(drawable: Drawable) {
        // Work is posted or launched rather than run inline, so the next step starts only after
        // this callback returns; lifecycleScope cancels the launched coroutines when the fragment
        // is destroyed.
        when (mode) {
            0 -> {
                fragment.lifecycleScope.launch(block = NfcAnimationCoroutine(fragment))
            }

            1 -> { // Следующий шаг анимации поиска зависит от текущего состояния NFC
                val virtualCardFragment = fragment
                val currentNfcState = virtualCardFragment.nfcState

                // Branches are tried in order, so if nfcSearchState, nfcReadState or nfcFailState
                // ever equals 0, the first branch wins. A state that matches none of them still
                // posts an updater, with 26.
                when (currentNfcState) {
                    0 -> {
                        fragment.nfcSearchImageView.post(CardStateUpdater(fragment, 23))
                    }
                    fragment.nfcSearchState, fragment.nfcReadState -> {
                        fragment.nfcSearchImageView.post(CardStateUpdater(fragment, 24))
                    }
                    fragment.nfcFailState -> {
                        fragment.nfcSearchImageView.post(CardStateUpdater(fragment, 25))
                    }
                    else -> {
                        fragment.nfcSearchImageView.post(CardStateUpdater(fragment, 26))
                    }
                }
            }

            2 -> { // Следующий шаг анимации перехода зависит от текущего состояния NFC
                val virtualCardFragment = fragment
                val currentNfcState = virtualCardFragment.nfcState

                // Unlike mode 1, an unmatched state posts nothing here, so the transition
                // animation ends without a follow-up step.
                when (currentNfcState) {
                    0 -> {
                        fragment.nfcTransitionImageView.post(CardStateUpdater(fragment, 27))
                    }
                    fragment.nfcSearchState, fragment.nfcReadState -> {
                        fragment.nfcTransitionImageView.post(CardStateUpdater(fragment, 28))
                    }
                    fragment.nfcFailState -> {
                        fragment.nfcTransitionImageView.post(CardStateUpdater(fragment, 29))
                    }
                    else -> {
                    }
                }
            }

            3 -> { // Следующий шаг анимации чтения зависит от текущего состояния NFC
                val virtualCardFragment = fragment
                val currentNfcState = virtualCardFragment.nfcState

                // These are the same state tests as in modes 1 and 2, but the follow-up is an
                // AnimationStarter given 0, 1 or 2.
                when (currentNfcState) {
                    0 -> {
                        fragment.nfcReadImageView.post(AnimationStarter(fragment, 0))
                    }
                    fragment.nfcSearchState, fragment.nfcReadState -> {
                        fragment.nfcReadImageView.post(AnimationStarter(fragment, 1))
                    }
                    fragment.nfcFailState -> {
                        fragment.nfcReadImageView.post(AnimationStarter(fragment, 2))
                    }
                    else -> {
                        // Неопределенное состояние, ничего не делаем
                    }
                }
            }

            else -> {
                // Прочие режимы запускают сопрограмму перехода
                fragment.lifecycleScope.launch(block = NfcTransitionCoroutine(fragment))
            }
        }
    }
}
