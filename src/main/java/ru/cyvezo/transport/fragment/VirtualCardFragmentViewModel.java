package ru.cyvezo.transport.fragment;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The virtual-card panel's model: paymentStarted is true once a payment of the card began.
 */
public final class VirtualCardFragmentViewModel extends ViewModel {
    public final MutableLiveData<Boolean> paymentStarted = new MutableLiveData<>(false);
}
