package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.cyvezo.transport.R

/**
 * The sheet a CustomSnackbar shows: its message and, when a button text is given, one button. A
 * click on the button runs clickListener and then dismisses the sheet.
 */
class ClickableDialog : BottomSheetDialogFragment() {

    var message: String = ""
    var buttonText: String = ""
    var clickListener: View.OnClickListener = View.OnClickListener { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.custom_snackbar, container, false)
        view.findViewById<TextView>(R.id.snackbarText)!!.text = message
        val button = view.findViewById<Button>(R.id.snackbarButton)!!
        if (buttonText.isNotEmpty()) {
            button.text = buttonText
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                // The listener runs before the sheet is dismissed.
                clickListener.onClick(it)
                dismiss()
            }
        }
        return view
    }
}
