package app.ui

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Compile-only: the fast-pay page (`FastPayFragment.kt`, issue 15) is not in the build yet; this is
 * what ViewUpdateRunnable's kind 1 uses of it. It goes when that file comes in.
 */
class FastPayFragment : Fragment() {
    var warningSlideState = PanelState.HIDE
    var warningContainer: View? = null
    lateinit var buttonBalance: View
}
