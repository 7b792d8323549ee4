package ru.cyvezo.transport.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.settings.DeviceUtils

/**
 * A short note at the bottom of the screen, with an optional action. There is one shared instance:
 * the caller hides it, sets message, actionText and actionListener and the fragment manager on the
 * companion, sets duration and calls show. duration is in milliseconds; -2 keeps the note until it
 * is hidden (it also survives onResume, which hides every other note).
 */
class Notice {
    /** How long the note stays, in ms; -2 until hidden. */
    var duration = DEFAULT_DURATION

    /** The fragment that shows the note, while it is shown. */
    var noticeFragment: NoticeFragment? = null

    fun show() {
        val manager = fragmentManager ?: return
        hide()
        val fragment = NoticeFragment()
        noticeFragment = fragment
        try {
            // The note may be asked for while the activity saves its state (a result arriving as it
            // pauses); it is then shown without being kept.
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
        } catch (e: Exception) {
            noticeFragment = null
            return
        }
        if (duration > 0) {
            val h = handler ?: Handler(Looper.getMainLooper()).also { handler = it }
            h.postDelayed({ hide() }, duration.toLong())
        }
    }

    fun hide() {
        try {
            handler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
        }
        val fragment = noticeFragment ?: return
        noticeFragment = null
        try {
            fragment.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    /**
     * The note's window: the message and, when actionText is set, the action, at the bottom of the
     * screen over the content, which stays usable. A tap on the action runs actionListener and
     * hides the note. It reads the texts from the companion, so a recreated one shows them again.
     */
    class NoticeFragment : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A recreated note is the one the shared instance hides from now on.
            if (savedInstanceState != null) instance?.noticeFragment = this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            val padding = DeviceUtils.dpToPx(16)
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(padding, padding, padding, padding)
            row.background = GradientDrawable().apply {
                setColor(NOTE_COLOR)
                cornerRadius = DeviceUtils.dpToPx(8).toFloat()
            }
            val messageView = TextView(context)
            messageView.text = message
            messageView.setTextColor(Color.WHITE)
            row.addView(messageView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (actionText.isNotEmpty()) {
                val actionView = TextView(context)
                actionView.text = actionText
                actionView.setTextColor(ACTION_COLOR)
                actionView.setPadding(padding, 0, 0, 0)
                actionView.setOnClickListener { view ->
                    val listener = actionListener
                    instance?.hide() ?: dismissAllowingStateLoss()
                    listener?.onClick(view)
                }
                row.addView(actionView)
            }

            val dialog = Dialog(context)
            dialog.setContentView(row)
            dialog.setCanceledOnTouchOutside(false)
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setGravity(Gravity.BOTTOM)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // Touches outside the note go to the screen below it.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            }
            return dialog
        }
    }

    companion object {
        const val TAG = "notice"
        const val DEFAULT_DURATION = 3000

        private const val NOTE_COLOR = 0xE6323232.toInt()
        private const val ACTION_COLOR = 0xFF8AB4F8.toInt()

        /** The text of the next note. */
        @JvmStatic
        var message: String = ""

        /** The action's text; empty shows no action. */
        @JvmStatic
        var actionText: String = ""

        @JvmStatic
        var actionListener: View.OnClickListener? = null

        /** Runs the hiding of a timed note; its callbacks are dropped before a new note. */
        @JvmStatic
        var handler: Handler? = null

        @JvmStatic
        var fragmentManager: FragmentManager? = null

        /** The shared note. */
        @JvmStatic
        var instance: Notice? = null
    }
}
