/*
 * Holds the settings screen's profile fields and toggles, and works out which card actions are
 * allowed. updateCardActions takes the caller's NFC state and recomputes canAddCard, canTopUp and
 * canPay. Each flag comes from SecureSettings authorization, FeatureFlags and the virtual card
 * worker's card list, and is false whenever the user is not authorized.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.settings.FeatureFlags
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import app.settings.SecureSettings

class SettingsFragmentViewModel(
    val cityExport: CityExport,
    val mVirtualCardWorker: VirtualCipurseCardWorker
) : ViewModel() {

    val userName = MutableLiveData<Any?>()
    val phoneNumber = MutableLiveData("")
    val email = MutableLiveData("")
    val address = MutableLiveData("")

    val notificationsEnabled = MutableLiveData(false)
    val gpsEnabled = MutableLiveData(false)
    val nfcEnabled = MutableLiveData(false)
    val biometricEnabled = MutableLiveData(false)
    val pushEnabled = MutableLiveData(false)

    val canTopUp = MutableLiveData(false)
    val topUpVisible = MutableLiveData(false)
    val canPay = MutableLiveData(false)
    val canAddCard = MutableLiveData(false)

    val soundEnabled = MutableLiveData(false)
    val vibrationEnabled = MutableLiveData(false)
    val darkMode = MutableLiveData(false)
    val autoUpdate = MutableLiveData(false)

    val analyticsEnabled = MutableLiveData(false)
    val crashReportsEnabled = MutableLiveData(false)

    fun updateCardActions(isNfcEnabled: Boolean) {
        updateAddCard(isNfcEnabled)

        updateTopup()
        updatePay(isNfcEnabled)
    }

    private fun updateAddCard(isNfcEnabled: Boolean) {
        // True when payment is on with NFC or HCE, or when top-up is on and there is a stored card
        // or NFC is on. For example, payment off, top-up on, no cards and isNfcEnabled true gives
        // true.
        canAddCard.value = SecureSettings.isAuthorized() && (
                (
                        (FeatureFlags.isNfcEnabled() || FeatureFlags.isHceEnabled()) &&
                                FeatureFlags.isPaymentEnabled()
                        ) || (FeatureFlags.isTopUpEnabled() && (
                        !mVirtualCardWorker.getUserCardsList().isEmpty() || isNfcEnabled)
                        ))
    }

    private fun updateTopup() {
        // Needs HCE and payment, then either the NFC feature flag or top-up with at least one
        // stored card; the caller's NFC state plays no part here.
        canTopUp.value = SecureSettings.isAuthorized() &&
                FeatureFlags.isHceEnabled() &&
                FeatureFlags.isPaymentEnabled() &&
                (FeatureFlags.isNfcEnabled() || (FeatureFlags.isTopUpEnabled() && !mVirtualCardWorker.getUserCardsList().isEmpty()))
    }

    private fun updatePay(isNfcEnabled:Boolean) {
        // Needs all of these: the NFC and top-up flags, payment, and a stored card or
        // isNfcEnabled.
        canPay.value = SecureSettings.isAuthorized() &&
                FeatureFlags.isNfcEnabled() &&
                FeatureFlags.isTopUpEnabled() &&
                (!mVirtualCardWorker.getUserCardsList().isEmpty() || isNfcEnabled) &&
                FeatureFlags.isPaymentEnabled()
    }
}
