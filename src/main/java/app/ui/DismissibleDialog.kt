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
 * The sheet NewMainObserver shows when the connection to the service is back; its button opens the
 * start screen again with the service's data (ViewClickListener kind 10).
 */
class DismissibleDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.custom_snackbar, container, false)
        view.findViewById<TextView>(R.id.snackbarText).setText(R.string.server_connection_restored)
        val button = view.findViewById<Button>(R.id.snackbarButton)
        button.setText(R.string.server_connection_reload)
        button.visibility = View.VISIBLE
        button.setOnClickListener(ViewClickListener(this, 10))
        return view
    }
}
