package ru.cyvezo.transport.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ru.cyvezo.transport.R

/**
 * The code scanner NewMainActivity opens for a card number (scan mode 0) or a ticket (mode 1).
 * There is no barcode decoder on the class path, so the code printed under the barcode is typed
 * here; it is returned with RESULT_OK under cardNumberExtra() or ticketExtra(), as the mode asks.
 */
class ScanActivity : AppCompatActivity() {

    lateinit var titleView: TextView
    lateinit var codeEdit: EditText
    lateinit var doneButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        titleView = requireViewById(R.id.scan_title)
        codeEdit = requireViewById(R.id.scan_code)
        doneButton = requireViewById(R.id.scan_done)
        val ticket = NewMainActivity.scanMode == 1
        titleView.text = getString(if (ticket) R.string.scan_ticket_title else R.string.scan_card_title)
        doneButton.setOnClickListener {
            val code = codeEdit.text.toString().trim()
            if (code.isEmpty()) {
                setResult(Activity.RESULT_CANCELED)
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra(if (ticket) ticketExtra() else cardNumberExtra(), code))
            }
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun cardNumberExtra(): String = "card_number"

        @JvmStatic
        fun ticketExtra(): String = "ticket"
    }
}
