package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Window insets of a sheet drawn behind the system bars, by kind. 0: the favourite sheet
 * (target FavoriteBottomSheetDialogFragment) keeps its content above the keyboard and the
 * navigation bar.
 */
class InsetsApplyListener(private val target: Any, private val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            0 -> {
                val sheet = target as FavoriteBottomSheetDialogFragment
                val bottom = maxOf(
                    insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                )
                sheet.holderView.setPadding(0, 0, 0, bottom)
            }
        }
        return insets
    }
}
