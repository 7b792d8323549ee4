package ru.cyvezo.transport.activity

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/** The Transport tab under the name the activity and the card pages use. */
typealias TransportCardFragment = app.background.CardNavigationFragment

/** The BLE pay dialog a payment page shows over itself (see bleDialogFragment). */
val Fragment.bleDialog: DialogFragment?
    get() = bleDialogFragment
