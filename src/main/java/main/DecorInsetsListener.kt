package main

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The decor view's insets listener. It keeps the keyboard height on the activity (keyboardInset, 0
 * while the keyboard is hidden), which decides whether the bottom navigation may come back, and
 * leaves the insets themselves to the decor view's own handling.
 */
class DecorInsetsListener(private val activity: NewMainActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        try {
            activity.keyboardInset = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
                .getInsets(WindowInsetsCompat.Type.ime()).bottom
        } catch (e: Exception) {
        }
        return view.onApplyWindowInsets(insets)
    }
}
