/*
 * Routes the clicks of many screens and list rows through one View.OnClickListener class. The
 * integer mode picks a branch, and each branch casts the untyped instance and select arguments to
 * the types it expects. Modes 0 to 8 drive screen actions: connecting a device, opening a card,
 * looking up a favourite card, setting up the card-issue payment sheet, running a snackbar action,
 * asking for a review and resetting the PIN. Modes 9 to 26 and the else branch hand a list click
 * to an adapter callback, in most cases with the item at the holder's position. The casts run only
 * on click, so a listener built with the wrong argument types throws ClassCastException at click
 * time rather than at construction. The class keeps no state of its own between clicks.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.launch

import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.rustore.sdk.core.tasks.Task
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.SecureSettings
import main.PinPadFragment
import app.background.ReviewFlowListener
import app.adapters.ListItemAdapter
import app.adapters.ListItemViewHolder
import app.adapters.RowViewHolder
import app.adapters.TicketViewHolder
import app.adapters.CardListAdapter2
import app.adapters.ItemAdapter
import app.adapters.SelectableViewHolder
import app.adapters.CardOperationAdapter
import app.adapters.CardOperationHolder
import app.adapters.SelectableListAdapter
import app.adapters.MapHolder
import app.adapters.TripViewHolder
import app.adapters.ServiceViewHolder
import app.adapters.FavoriteClickListener
import app.adapters.FavoriteCardsAdapter
import app.adapters.FeedbackCardAdapter
import app.adapters.FeedbackViewHolder
import app.adapters.NewsAdapter
import app.adapters.NewsViewHolder
import app.adapters.OperationAdapter
import app.adapters.OperationViewHolder
import app.adapters.TripHeaderAdapter
import app.adapters.TripHeaderHolder
import app.adapters.TripAdapter
import app.adapters.ItemHolder
import app.adapters.BannerHolder
import app.adapters.ActionHolderWrapper
import app.adapters.CardViewHolder2
import app.adapters.ValueViewHolder
import app.adapters.ServiceAdapter
import ru.cyvezo.transport.api.models.service.ServiceItem
import app.session.BleDeviceInfoLight
import app.settings.FeatureFlags

/**
 * Any mode outside 0 to 26 falls to the else branch, so an unknown mode is not ignored; it is cast
 * as an ActionHolderWrapper click.
 */
class CardActionClickListener(val mode: Int, val instance: Any?, val select: Any?) : View.OnClickListener {
    /**
     * The view argument is used only by mode 6, which passes it on to the wrapped listener.
     */
    override fun onClick(view: View) {
        when(mode) {
            // Mode 0: select is the BleDeviceInfoLight row that was tapped, and it is handed to
            // the dialog's connectToDevice.
            0 -> {
                (instance as BleVCardDialogFragment).connectToDevice(select as BleDeviceInfoLight)
            }
            1 -> {
                // Mode 1: instance carries a nullable Int for openCard and select is the host
                // fragment; a null value opens card setup instead.
                val internalArgs = instance as Int?
                if (internalArgs == null) {
                    ((select as ActivityHostFragment).activity as NewMainActivity).openCardSetup()
                } else {
                    val activity = (select as ActivityHostFragment).activity as NewMainActivity
                    // openCard runs in a coroutine on the activity's lifecycleScope, so the work
                    // is bound to that activity's lifecycle rather than to the fragment's.
                    activity.lifecycleScope.launch {
                        // Mode 3 makes the same call with false as the second argument.
                        activity.openCard(internalArgs, true)
                    }
                }
            }
            2 -> {
                // Mode 2: isNumberValid is set true first and is set back to false if any later
                // step throws, for example requireParentFragment on a detached fragment or the
                // TransportCardFragment cast.
                val instance = instance as CardNumberFragment
                val item = select as FavoriteCardItem
                try {
                    instance.isNumberValid = true
                    val f = instance.requireParentFragment()
                    // While the parent reports a running operation, the tap does nothing more,
                    // although isNumberValid has already been set to true.
                    if (!(f as TransportCardFragment).isOperationRunning) {
                        try {
                            val imm = instance.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // A failure here is caught by the inner catch, so a missing focus
                            // never reaches the outer catch and never marks the number invalid.
                            imm.hideSoftInputFromWindow(instance.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) {
                            // no focused view to hide the keyboard from
                        }
                        // The shared card info is cleared before either load path below starts.
                        instance.getSharedCardInfoViewModel().clear()
                        // A number stored as a virtual card opens from its local data. If that
                        // data is null or empty, or the number is not a virtual card, the card
                        // loads through loadCard(0, number, null) instead.
                        if(instance.getVirtualCardViewModel().hasVirtualCard(item.number)) {
                            val cardData = instance.getVirtualCardViewModel().getVirtualCardData(item.number)
                            if (cardData.isNullOrEmpty()) {
                                instance.getCardNumberViewModel().loadCard(0, item.number, null)
                            } else {
                                instance.getVirtualCardViewModel().openVirtualCard(instance.requireActivity(), cardData!!)
                            }
                        } else {
                            instance.getCardNumberViewModel().loadCard(0, item.number, null)
                        }
                    }
                } catch (e: Exception) {
                    instance.isNumberValid = false
                }
            }
            3 -> {
                // Mode 3: when AppConfig.shouldOpenMain() is true, the main screen opens whatever
                // select holds; otherwise select is a nullable Int handled as in mode 1.
                val instance = instance as ReaderFragment
                if(AppConfig.shouldOpenMain()) {
                    (instance.activity as NewMainActivity).openMainScreen()
                } else {
                    val internalArgs = select as Int?
                    if (internalArgs == null) {
                        (instance.activity as NewMainActivity).openCardSetup()
                    } else {
                        val activity = instance.activity as NewMainActivity
                        activity.lifecycleScope.launch {
                            activity.openCard(internalArgs, false)
                        }
                    }
                }
            }
            4 -> {
                // Mode 4: in fast-pay mode the host is a FastPayActivity, closed with false, and
                // select is not read; otherwise select must be an OperationItem and the host a
                // NewMainActivity.
                val instance = instance as InfoScreen
                if(App.isFastPay) {
                    (instance.activity as FastPayActivity).close(false)
                } else {
                    val item = select as OperationItem
                    // An operation whose mode is 2 opens section 15; every other mode returns to
                    // the main screen.
                    if (item.mode == 2) {
                        NewMainActivity.openSection(15, null, null, instance.activity as NewMainActivity, false)
                    } else {
                        (instance.activity as NewMainActivity).openMainScreen()
                    }
                }
            }
            5 -> {
                // Mode 5: the issue price for the chosen profile, or for id 0 when the profile is
                // null, is copied to the shared view model. A price above zero shows the
                // pay-method area, while zero or less issues the card at once.
                val instance = instance as VirtualCardContinueSheet
                val profile = select as CardProfile?
                instance.sharedViewModel().price = instance.virtualCardViewModel().getIssuePrice(profile?.id ?: 0)
                if(instance.virtualCardViewModel().getIssuePrice(profile?.id ?: 0) > 0) {
                    instance.priceDescriptionContainer.visibility = View.INVISIBLE
                    instance.paymethodDescriptionContainer.visibility = View.VISIBLE
                    // With both pay methods enabled, the user must choose one: the main button is
                    // hidden, sbpPaymethod gets VirtualCardContinueSheetClick index 0 and
                    // bankCardPaymethod gets index 1.
                    if(FeatureFlags.isBankCardPaymentEnabled() && FeatureFlags.isSbpPaymentEnabled()) {
                        instance.button.visibility = View.INVISIBLE
                        instance.sbpPaymethod.setOnClickListener(VirtualCardContinueSheetClick(instance, 0))
                        instance.bankCardPaymethod.setOnClickListener(VirtualCardContinueSheetClick(instance, 1))
                    } else {
                        // With one method enabled, that method is preselected and styled as
                        // selected: setPayMethod(1) for SBP, or setPayMethod(0) for bank card.
                        // With neither flag on, no method is set but the button is still shown.
                        if(FeatureFlags.isSbpPaymentEnabled()) {
                            instance.sharedViewModel().setPayMethod(1)
                            instance.sbpPaymethod.setCardBackgroundColor(
                                ContextCompat.getColor(instance.requireActivity(), R.color.white)
                            )
                            instance.sbpPaymethod.foreground =
                                ContextCompat.getDrawable(
                                    instance.requireActivity(),
                                    R.drawable.shape_selected_option
                                )
                        } else if (FeatureFlags.isBankCardPaymentEnabled()) {
                            instance.sharedViewModel().setPayMethod(0)
                            instance.bankCardPaymethod.setCardBackgroundColor(
                                ContextCompat.getColor(instance.requireActivity(), R.color.white)
                            )
                            instance.bankCardPaymethod.foreground =
                                ContextCompat.getDrawable(
                                    instance.requireActivity(),
                                    R.drawable.shape_selected_option
                                )
                        }
                        instance.button.visibility = View.VISIBLE
                    }
                    // The price is divided by 100f before formatting; for example, an issue price
                    // of 15000 is formatted from 150.0 and followed by the ruble sign.
                    instance.button.text = "${instance.getString(R.string.payment)} ${instance.priceFormat.format(instance.virtualCardViewModel().getIssuePrice(profile?.id ?: 0) / 100f)} ₽"
                    // This label and listener are set in both branches above, including the one
                    // where the button stays hidden.
                    instance.button.setOnClickListener(VirtualCardContinueSheetClick(instance, 2))
                } else {
                    // On a free issue, the pay method is 0 when bank card payment is enabled and 1
                    // otherwise, and the card is issued without showing a choice.
                    instance.sharedViewModel().setPayMethod(if (!FeatureFlags.isBankCardPaymentEnabled()) 1 else 0)
                    instance.issueCard()
                }
            }

            // Mode 6: select is the real action listener, run with the same view, and instance is
            // the Snackbar, dismissed after the action returns.
            6 -> {
                (select as View.OnClickListener).onClick(view); (instance as Snackbar).dismiss()
            }

            7 -> {
                // Mode 7: the review status is reset, then a store review flow is requested only
                // when there is internet and the SDK is N or newer. Any exception in the try is
                // swallowed, and the PromoDialog in select is dismissed afterwards whatever the
                // outcome.
                val activity = instance as NewMainActivity
                try {
                    DeviceUtils.resetReviewStatus(true)
                    var connected = false
                    try {
                        val manager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        // With no active network, activeNetwork is null, the capabilities come
                        // back null and connected stays false.
                        val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                        if (networkCapabilities != null) {
                            connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        }
                    } catch (e: Exception) {
                        DeviceUtils.log("INTERNET CHECK", "EXCEPTION")
                    }
                    if (connected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // App.isRuStore() picks the review manager. One path adds success and
                        // failure listeners to its Task, the other a single complete listener, and
                        // both hand the result to ReviewFlowListener. A null manager throws at !!
                        // and ends in the outer catch.
                        if (App.isRuStore()) {
                            val rustoreReview = activity.ruStoreReviewManager!!
                            val task: Task<*> = rustoreReview.requestReviewFlow()
                            task.addOnSuccessListener(ReviewFlowListener(activity))
                            task.addOnFailureListener(IndexedListener(22))
                        } else {
                            val googlePlayReview = activity.reviewManager!!
                            val task = googlePlayReview.requestReviewFlow()
                            task.addOnCompleteListener(ReviewFlowListener(activity))
                        }
                    }
                } catch (e: Exception) { }
                (select as PromoDialog).dismiss()
            }

            8 -> {
                // Mode 8: the secure PIN setting is turned off, the attempts are reset and pinMode
                // is set to 8900 before navigateAfterAuth is called; the PromoDialog in select is
                // then dismissed.
                SecureSettings.setPinSecure(false)
                (instance as PinPadFragment).resetAttempts()
                (instance as PinPadFragment).pinMode = 8900
                (instance as PinPadFragment).navigateAfterAuth()
                (select as PromoDialog).dismiss()
            }

            //item holders
            9 -> {
                // Modes 9 to 26: instance is the adapter, and select is usually the clicked row's
                // holder, whose current position indexes the adapter's items. An unbound holder
                // reports -1, and only modes 18 and 19 catch a failing lookup.
                val adapter = instance as ListItemAdapter
                val instance = select as ListItemViewHolder?
                adapter.callback?.invoke(adapter.items.get(instance!!.absoluteAdapterPosition))
            }

            10 -> {
                // The BLE sheet's validator rows (ItemAdapter): the row's terminal to the sheet.
                val adapter = instance as ItemAdapter
                // adapterPosition is the older name for the same value as bindingAdapterPosition.
                val instance = select as RowViewHolder?
                adapter.onItemClick?.invoke(adapter.list.get(instance!!.adapterPosition))
            }

            11 -> {
                val adapter = instance as CardListAdapter2
                // items is cast to List<*>, so the callback receives an untyped element.
                val instance = select as TicketViewHolder?
                adapter.callback?.invoke((adapter.items as List<*>)[instance!!.adapterPosition])
            }


            12 -> {
                val adapter = instance as CardOperationAdapter
                val instance = select as CardOperationHolder?
                adapter.callback?.invoke(adapter.items[instance!!.adapterPosition])
            }

            13 -> {
                val adapter = instance as SelectableListAdapter
                // listener is cast to a one-argument function without a check; a listener stored
                // with a different shape fails only when invoked.
                val instance = select as MapHolder?
                (adapter.listener as ((Any?) -> Any?)?)?.invoke(
                    adapter.items[instance!!.absoluteAdapterPosition]
                )
            }

            14 -> {
                val adapter = instance as FavoriteCardsAdapter
                // Mode 14: select is the FavoriteCardItem itself, passed to the delete listener
                // with no position lookup.
                adapter.onItemDeleteListener?.invoke(select as FavoriteCardItem)
            }

            15 -> {
                // Mode 15 is the same as mode 11, but for a SelectableViewHolder row.
                val adapter = instance as CardListAdapter2
                val instance = select as SelectableViewHolder?
                adapter.callback?.invoke((adapter.items as List<*>)[instance!!.adapterPosition])
            }

            16 -> {
                val adapter = instance as FeedbackCardAdapter
                // Only the clicked item's number is passed, not the item. bindingAdapterPosition
                // and absoluteAdapterPosition differ only when the adapter sits inside a
                // ConcatAdapter.
                val instance = select as FeedbackViewHolder?
                adapter.listener?.invoke(adapter.items[instance!!.bindingAdapterPosition].number)
            }

            17 -> {
                val adapter = instance as CardListAdapter2
                // Mode 17 indexes payload rather than items.
                val instance = select as ValueViewHolder?
                adapter.callback?.invoke((adapter.payload as List<*>)[instance!!.adapterPosition])
            }

            18 -> {
                val adapter = instance as NewsAdapter
                val instance = select as NewsViewHolder?
                try {
                    // The news item is marked read and its row redrawn before onNewsClick receives
                    // it. A null item skips setRead but still reaches the callback, and any
                    // exception ends the click silently.
                    val info = adapter.getItem(instance!!.absoluteAdapterPosition) as NewsInfo?
                    info?.setRead(true)
                    adapter.notifyItemChanged(instance.absoluteAdapterPosition)
                    adapter.onNewsClick?.invoke(info)
                } catch (e: Exception) {}
            }

            19 -> {
                val adapter = instance as OperationAdapter
                // Mode 19 uses the same guarded lookup as mode 18, without the read flag.
                val instance = select as OperationViewHolder?
                try {
                    adapter.onOperationClick?.invoke(adapter.getItem(instance!!.absoluteAdapterPosition) as OperationItem?)
                } catch (e: Exception) {}
            }

            20 -> {
                val adapter = instance as SelectableListAdapter
                // Mode 20 reads the same listener field as modes 13 and 22 but casts it to a
                // two-argument function; for example, a tap on the third row gives (items[2], 2).
                val instance = select as TripViewHolder?
                (adapter.listener as ((Any?, Int) -> Any?)?)?.invoke(adapter.items[instance!!.adapterPosition], instance.adapterPosition)
            }

            21 -> {
                val adapter = instance as TripHeaderAdapter
                val instance = select as TripHeaderHolder?
                adapter.callback?.invoke(adapter.items[instance!!.absoluteAdapterPosition])
            }
            22 -> {
                val adapter = instance as SelectableListAdapter
                // Mode 22 is the same one-argument call as mode 13, for a ServiceViewHolder row.
                val instance = select as ServiceViewHolder?
                (adapter.listener as ((Any?) -> Any?)?)?.invoke(adapter.items[instance!!.adapterPosition])
            }
            // Mode 23: select is the ServiceItem itself, passed straight to the adapter's
            // callback.
            23 -> {
                (instance as ServiceAdapter).callback?.invoke(select as ServiceItem)
            }
            24 -> {
                val adapter = instance as TripAdapter
                // For example, a holder at absolute position 3 gets items[2]; a click on position
                // 0 would look up index -1.
                val instance = select as ItemHolder?
                // the first row of the list is not an item
                adapter.callback?.invoke(adapter.items[instance!!.absoluteAdapterPosition - 1])
            }
            25 -> {
                // Mode 25: the bills header is switched off app-wide through App.showBillsHeader
                // and hidden in this holder, then row 0 of the TripAdapter in select is redrawn.
                App.showBillsHeader = false
                (instance as BannerHolder).banner.visibility = View.GONE
                (select as TripAdapter).notifyItemChanged(0)
            }
            26 -> {
                // In mode 26, instance is a FavoriteClickListener that supplies both the items and
                // the callback.
                val adapter = instance as FavoriteClickListener
                val instance = select as ServiceViewHolder?
                adapter.callback?.invoke(adapter.items[instance!!.absoluteAdapterPosition])
            }
            else -> {
                // Else branch: select must be the CardViewHolder2 that was clicked, and its
                // absolute position picks the entry from itemList.
                val adapter = instance as ActionHolderWrapper
                adapter.callback?.invoke(
                    adapter.itemList.get((select as CardViewHolder2).absoluteAdapterPosition)
                )
            }
        }
    }
}
