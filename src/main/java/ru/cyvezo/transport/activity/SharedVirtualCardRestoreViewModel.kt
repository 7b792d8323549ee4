package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModel

/** The virtual-card restore's shared model, entry 41 of ViewModelFactoryProvider; no screen of this version reads it. */
class SharedVirtualCardRestoreViewModel : ViewModel()
