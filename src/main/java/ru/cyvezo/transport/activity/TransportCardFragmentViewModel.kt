package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

/** The Transport tab's own model (CardNavigationFragment); the card state is in SharedCardInfoViewModel. */
class TransportCardFragmentViewModel(val cityExport: CityExport) : ViewModel()
