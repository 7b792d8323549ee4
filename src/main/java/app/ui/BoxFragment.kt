package app.ui

import android.widget.CompoundButton

/**
 * A screen with a "remember" check box, as CheckedChangeDispatcher (kind 0) tints it. No screen of
 * the build is it yet.
 */
class BoxFragment : BaseFragment() {
    lateinit var rememberCheckBox: CompoundButton
}
