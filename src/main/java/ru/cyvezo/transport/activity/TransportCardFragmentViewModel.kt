package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModel

/** The Transport tab's own model (CardNavigationFragment); the card state is in SharedCardInfoViewModel. */
class TransportCardFragmentViewModel : ViewModel()
