/*
 * Keeps a CityExport, given at construction, inside an Android ViewModel; no other logic.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

/**
 * The constructor takes an argument, so creating it through ViewModelProvider needs a custom
 * factory.
 */
class SignupFragmentViewModel(val cityExport: CityExport) : ViewModel()
{
    
}
