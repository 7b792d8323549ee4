/*
 * Base for bottom-sheet dialog fragments. onCreateDialog builds a BottomSheetDialog, expands it
 * once shown if expandOnShow is set, dims the window behind it to half, and registers a
 * SheetStateListener that reads minHeight, root and closeButton back from this fragment.
 * Subclasses set root (through setRoot or setupSheetContainer) and closeButton after inflating.
 * Until they do, getRoot and getCloseButton throw, and the listener skips its work while root is
 * null. onStart then adjusts the outside-touch area and the system bar icon appearance on newer
 * platform releases.
 */
package app.ui

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.cyvezo.transport.R

/** Базовый фрагмент нижнего листа: при необходимости раскрывает лист при показе, меняет фон корневой view и видимость кнопки закрытия в зависимости от состояния листа. */
open class BottomSheetFragment : BaseBottomSheetFragment {

    /**
     * Height in pixels the root must reach before the expanded sheet gets the full background and
     * a visible close button; 0 or less turns off the listener's restyling.
     */
    val minHeight: Int

    /**
     * Read only in onCreateDialog, so changing it after the dialog exists has no effect on that
     * dialog.
     */
    var expandOnShow: Boolean

    /** The sheets' other names for [expandOnShow], which they clear after construction. */
    var sheetFlag by this::expandOnShow
    var expandedByDefault by this::expandOnShow

    /** Whether the sheet's behaviour fits its contents (the restore sheet clears it). */
    var fitToContents = true

    @JvmField
    var root: View? = null

    @JvmField
    var closeButton: View? = null

    /**
     * Defaults to minHeight 0, which disables SheetStateListener's work, and to no expansion on
     * show.
     */
    constructor() : this(0, false)

    constructor(minHeight: Int, expandOnShow: Boolean) : super() {
        this.minHeight = minHeight
        this.expandOnShow = expandOnShow
    }

    /**
     * Looks up the sheet container the Material dialog provides, forces it to expanded, then
     * re-lays-out the window's root view. If the dialog or container is missing, the !! throws and
     * the empty catch swallows it, so the call does nothing.
     */
    fun expandSheet() {
        try {
            val container = dialog?.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(container!!)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            val dialog = dialog
            if (dialog != null) {
                val window = dialog.getWindow()
                if (window != null) {
                    val rootView: View? = window.getDecorView()?.getRootView()
                    if (rootView != null) {
                        rootView.requestLayout()
                        rootView.invalidate()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Throws instead of returning null, so callers behave as they would with a lateinit property;
     * SheetStateListener checks closeButton for null before calling this.
     */
    fun getCloseButton(): View {
        return closeButton
            ?: throw UninitializedPropertyAccessException("lateinit property closeButton has not been initialized")
    }

    fun getRoot(): View {
        return root
            ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")
    }

    fun setRoot(p: View) {
        root = p
    }

    /** The favourite sheet's name for setRoot. */
    fun setupSheetContainer(p: View) = setRoot(p)

    /**
     * The listener keeps a reference to this fragment, so it sees root and closeButton even though
     * subclasses set them later in onCreateView.
     */
    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val dialog = (super.onCreateDialog(savedInstanceState) as BottomSheetDialog)
        if (this.expandOnShow) {
            dialog.setOnShowListener(ExpandOnShowListener())
        }
        dialog.getBehavior().addBottomSheetCallback(SheetStateListener(this))
        val dWindow = dialog.getWindow()
        if (dWindow != null) {
            dWindow.setDimAmount(0.5f)
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // From API 27, touch_outside, the dialog's area around the sheet, stops fitting system
        // windows, so it gets no inset padding from the system bars.
        if (dialog != null && dialog!!.getWindow() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val touchOutsideView: View = dialog!!.getWindow()!!.findViewById<View>(R.id.touch_outside)!!
            touchOutsideView.setFitsSystemWindows(false)
        }
        // From API 35, status bar icons are set for a dark background and navigation bar icons for
        // a light one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val window = dialog!!.getWindow()!!
            val insetsController = WindowInsetsControllerCompat(window, window.getDecorView())
            insetsController.setAppearanceLightStatusBars(false)
            insetsController.setAppearanceLightNavigationBars(true)
        }
    }
}
