/*
 * Adds no state or behaviour of its own to the base ViewModel.
 */
package ru.cyvezo.transport.fragment;

import androidx.lifecycle.ViewModel;

public final class ServicesFragmentViewModel extends ViewModel {
}
