/*
 * Routes one callback argument to a UI handler chosen by the integer kind fixed at construction,
 * so a single Function1 type serves many screens. Each branch casts target and p1 without checks,
 * so a kind paired with the wrong target or argument type throws ClassCastException when invoked.
 * Branches either forward the item to a nullable callback on the target, open a confirmation
 * dialog whose buttons carry listeners tagged with a matching code, write view-model or fragment
 * state, configure a home-screen widget, or close an activity. Any kind not listed, including
 * negative values, treats target as NewMainActivity and presses back.
 */
package app.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.cards.CardEntry
import app.session.BleVCardTicket
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.settings.AppLogger
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.service.ServiceItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

// kind ごとに、target に対するコールバック処理を振り分ける。
class CallbackDispatcher(val target: Any, val kind: Int) : Function1<Any?, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any {
        // Kind picks both the cast of target and the cast of p1, so the constructor's kind and the
        // value later passed to invoke must agree.
        when (kind) {
            0 -> {
                val scanTicket = p1 as BleVCardTicket
                // スライドシートでTicketFragment表示
                val scanFragment = target as SlideFragment
                // An open sheet is dismissed before being replaced, so at most one ticket sheet is
                // shown; the new sheet is sized from the root view's current height.
                if (scanFragment.sheet?.isVisible == true) {
                    scanFragment.sheet?.dismiss()
                }
                scanFragment.sheet = BleVCardTicketInfoFragment(scanTicket,scanFragment.root.height)
                scanFragment.sheet?.let {
                    it.show(scanFragment.mFragmentManager, "TicketInfo")
                }
            }
            1 -> {
                val selectedItem = p1 as CardOperationItem
                val opFragment = target as OperationPickerFragment
                // The flag blocks re-entry, so a second selection while it is true is ignored;
                // nothing in this branch sets it back to false.
                if(!opFragment.isOperationRunning){
                    opFragment.isOperationRunning = true
                    opFragment.state().selected = selectedItem
                    opFragment.state().min = selectedItem.min
                    // App.isFastPay decides the host: the parent TransportCardFragment normally,
                    // or the FastPayActivity in the fast-pay flow.
                    if(!App.isFastPay){
                        // Equal bounds mean a fixed amount, so amount entry is skipped; for
                        // example min 100, max 100 goes straight to showPayment, while min 100,
                        // max 500 opens showAmountSelection.
                        if(selectedItem.min == selectedItem.max){
                            val operationFragment = opFragment.requireParentFragment() as TransportCardFragment
                            operationFragment.showPayment(false)
                        }else{
                            val sumFragment = opFragment.requireParentFragment() as TransportCardFragment
                            sumFragment.showAmountSelection(false)
                        }
                    }else{
                        if(selectedItem.min == selectedItem.max){
                            val operationFragment = opFragment.activity as FastPayActivity
                            operationFragment.showPayment(false)
                        }else{
                            val sumFragment = opFragment.activity as FastPayActivity
                            sumFragment.showAmountSelection(false)
                        }
                    }
                }
            }
            2 -> {
                val selectedItem = p1 as MapListItem
                val cmv = target as CityMapView
                cmv.onCitySelected?.invoke(selectedItem)
                // The selection callback runs before the view is dismissed.
                cmv.dismiss()
            }
            3 -> {
                val item = p1 as AppItem
                val context = target as AppChoiceDialogFragment
                val builder = AlertDialogBuilder(context.requireContext())
                builder.setCancelable(true)
                builder.setTitle(
                    String.format(
                        context.getString(R.string.confirm_app_change_title),
                        item.vendor + " " + item.model,
                    ),
                )
                // The "yes" text sits on the negative button and carries DialogClickListener with
                // code 1 and the chosen item; the "cancel" text sits on the positive button with
                // DialogCancelListener and the same code 1.
                builder.setNegativeButton(
                    context.getString(R.string.confirm_app_change_yes),
                    DialogClickListener(context, 1, item, builder),
                    null,
                )
                builder.setPositiveButton(
                    context.getString(R.string.confirm_app_change_cancel),
                    DialogCancelListener(builder, 1),
                    null,
                )
                builder.show()
            }
            4 -> {
                val item = p1 as String
                val adapter = target as CardBalancePagerAdapter
                val builder = PromoDialog(adapter.context)
                builder.setCancelable(true)
                // The title embeds the card number as formatted by SecureSettings.formatMasked;
                // code 2 on both listeners ties the buttons to this delete confirmation.
                builder.setTitle(
                    String.format(
                        adapter.context.getString(R.string.confirm_delete_title),
                        SecureSettings.formatMasked(item, false),
                    ),
                )
                builder.setNegativeButton(
                    adapter.context.getString(R.string.confirm_delete_yes),
                    DialogClickListener(adapter, 2, item, builder),
                    null,
                )
                builder.setPositiveButton(
                    adapter.context.getString(R.string.confirm_delete_cancel),
                    DialogCancelListener(builder, 2),
                    null,
                )
                builder.show()
            }
            5 -> {
                val selectedItem = p1 as String
                (target as SubjectSelectionHost).onSubjectSelected?.invoke(selectedItem)
            }
            6 -> {
                val selectedItem = p1 as String
                (target as CardNumberHost).onCardNumberSelected?.invoke(selectedItem)
            }
            7 -> {
                val item= p1 as String
                (target as LanguageSheet).onItemSelected?.invoke(item)
            }
            8 -> {
                val item= p1 as Location?
                val viewModel= target as MapFragmentViewModel
                try {
                    // A null location makes item!! throw, and the catch swallows it, so
                    // cityLiveData keeps its old value; any exception from assigning the value is
                    // swallowed too.
                    viewModel.cityLiveData.value = item!!
                } catch (ignore: Exception) {
                }
            }
            9 -> {
                val selectedItem = p1 as PaymethodItem
                val dialog = target as PaymethodDialogFragment
                // A null name throws here, and nothing in this branch catches it.
                var padCard =selectedItem.name!!
                // 16文字になるまで * を増やす（* が無ければ増やせないので打ち切る）
                while (padCard.length < 16 && padCard.contains("*")){
                    // Each pass doubles every asterisk, so the mask grows until the length reaches
                    // 16 or more: "1234**5678" (10) becomes 12 then 16 characters; "1234***5678"
                    // (11) becomes 14 then 20, overshooting 16.
                    padCard = padCard.replace("*","**")
                }
                val builder = PromoDialog(dialog.requireContext())
                builder.setCancelable(true)
                // The padded number is split by a space after every four characters and trimmed,
                // so "1234********5678" is shown as "1234 **** **** 5678"; code 5 on both
                // listeners ties the buttons to this pay-method choice.
                builder.setTitle(
                    String.format(
                        dialog.getString(R.string.confirm_paymethod_title),
                        padCard.replace("....".toRegex(), "$0 ").trim(),
                    ),
                )
                builder.setNegativeButton(
                    dialog.getString(R.string.confirm_paymethod_yes),
                    DialogClickListener(dialog, 5, selectedItem, builder),
                    null,
                )
                builder.setPositiveButton(
                    dialog.getString(R.string.confirm_paymethod_cancel),
                    DialogCancelListener(builder, 5),
                    null,
                )
                builder.show()
            }
            10 -> {
                val item = p1 as RegionItem
                val rpd = target as RegionPickerDialog
                rpd.onRegionSelected?.invoke(item)
                rpd.dismiss()
            }
            11 -> {
                val serviceItem= p1 as ServiceItem
                AppLogger.log(DeviceUtils.logger,"SERVICE_CLICK",serviceItem.name+" | "+serviceItem.icon+" | "+serviceItem.url)
                val fragment = target as ServiceListFragment
                // A service with no URL needs a signed-in user: the login screen opens only when
                // no user id is stored, otherwise the click does nothing.
                if(serviceItem.url==null || serviceItem.url!!.isEmpty()){
                    if (!SecureSettings.checkUserIdStored()) {
                        val activity = fragment.requireActivity() as NewMainActivity
                        activity.openLogin()
                    }
                }else {
                    // Links the router treats as internal are handled inside NewMainActivity; any
                    // other URL is opened through the fragment's own service screen.
                    if(DeeplinkRouter.isInnerDeeplink(serviceItem.url)){
                        val activity = fragment.requireActivity() as NewMainActivity
                        DeeplinkRouter.process(serviceItem.url, activity)
                    }else{
                        fragment.openService(serviceItem)
                    }
                }
            }
            12 -> {
                val closeCityMap= p1 as MapListItem
                (target as CardRepositoryHolder).getRegionMapViewModel().selectCity(closeCityMap.id)
            }
            13 -> {
                val selectedItem = p1 as RegionItem
                val fragment = target as RegionPickerFragment
                fragment.currentName.text = selectedItem.name
                fragment.selectedRegionId = selectedItem.id
                // The shown name, the stored id and the load request are all taken from the same
                // selected region, keeping the label and the loaded data in step.
                fragment.loadRegion(fragment.selectedRegionId)
            }
            14 -> {
                val selectedItem = p1 as Int
                val dialog = target as IntegerDialog
                dialog.onValueSelected?.invoke(selectedItem)
                dialog.dismiss()
            }
            15 -> {
                // The pair holds a card key string and its new visual info; the update runs in
                // viewModelScope, so it is cancelled if the view model is cleared.
                val cardLongClickResult = p1 as Pair<String, VirtualCardVisualInfo>
                val cardBalanceAdapter22 = target as CardBalancePagerAdapter
                (cardBalanceAdapter22.viewModel as VirtualCardViewModel).viewModelScope.launch {
                    (cardBalanceAdapter22.viewModel as VirtualCardViewModel).updateVirtualCard(
                        cardLongClickResult.first,
                        cardLongClickResult.second
                    )
                }
            }
            16 -> {
                val firstBanner = target as FirstBannerSheet
                // Posting queues the scroll on the scroller's message queue, so it runs after the
                // current pass instead of inside this call.
                firstBanner.cardScroller.post(
                    ScrollRunnable(
                        firstBanner,
                        1
                    )
                )
                // The tab strip and its title appear only when the adapter holds more than one
                // card; with zero or one both are hidden.
                firstBanner.tabLayout.visibility=if (firstBanner.virtualCardAdapter.items.size > 1) View.VISIBLE else View.GONE
                firstBanner.cardSelectTitle.visibility=if (firstBanner.virtualCardAdapter.items.size > 1) View.VISIBLE else View.GONE
            }
            17 -> {
                val item = p1 as CardEntry
                val fragment = target as CardListFragment
                // The two activity checks are separate ifs; when the host is neither configure
                // activity, this branch does nothing.
                if (fragment.activity is CardWidgetConfigureActivity) {
                    (fragment.activity as CardWidgetConfigureActivity).selectedCardNumber= item.cardNumber
                    // With several sectors the list is loaded for the user to pick, asynchronously
                    // in the activity's lifecycleScope; with exactly one it is selected at once,
                    // and with none first() throws NoSuchElementException, which is not caught
                    // here.
                    if(item.sectors.size > 1) {
                        (fragment.activity as CardWidgetConfigureActivity).lifecycleScope.launch {
                            (fragment.activity as CardWidgetConfigureActivity).loadSectorList(item.sectors)
                        }
                    }else{
                        (fragment.activity as CardWidgetConfigureActivity).selectSector((item.sectors.first() as CardSectorItem).sector)
                    }
                }
                if(fragment.activity is CardWidgetShortcutConfigureActivity){
                    (fragment.activity as CardWidgetShortcutConfigureActivity).selectedCardNumber=item.cardNumber
                    // Any failure below is logged, and the activity then finishes with a cancelled
                    // result.
                    try {
                        // Everything down to finish() sits in this try, so a failure at any step
                        // is logged and ends the activity with RESULT_CANCELED.
                        val appWidgetManager = AppWidgetManager.getInstance((fragment.activity as CardWidgetShortcutConfigureActivity))
                        // A null or empty card number skips the whole setup, leaving the activity
                        // open with no result set.
                        if (!(fragment.activity as CardWidgetShortcutConfigureActivity).selectedCardNumber.isNullOrEmpty()) {
                            // The preference file is named per region group and region id; the key
                            // carries the widget id, so each shortcut widget keeps its own card
                            // number.
                            val sk = SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup,AppConfig.regionId)
                            val editor = App.appContext.getSharedPreferences(
                                sk,
                                0
                            ).edit()
                            editor.putString(
                                "card-widget-shortcut-" + (fragment.activity as CardWidgetShortcutConfigureActivity).appWidgetId,
                                (fragment.activity as CardWidgetShortcutConfigureActivity).selectedCardNumber.toString())
                            // commit() writes synchronously, so the mapping is stored before the
                            // widget is drawn below.
                            editor.commit()
                            // The user card whose number matches the selection is looked up; if
                            // none matches, cardItem is null and the later cardItem!! throws into
                            // the outer catch.
                            val cardItem = (fragment.activity as CardWidgetShortcutConfigureActivity).cardWorker()
                                .userCardsList.find {
                               (fragment.activity as CardWidgetShortcutConfigureActivity).cardWorker().getCardNumber(
                                    it
                                ) == (fragment.activity as CardWidgetShortcutConfigureActivity).selectedCardNumber
                            }
                            val currentItem = Ref.IntRef()
                            // runBlocking holds the calling thread until CardInfoLoadCoroutine
                            // finishes, so card info is loaded before the visual info is read;
                            // currentItem is a mutable int shared with that coroutine.
                            runBlocking(block = CardInfoLoadCoroutine(
                                fragment.activity as CardWidgetShortcutConfigureActivity,
                                cardItem,
                                currentItem
                            ))
                            val virtualCardVisualInfo =
                                (fragment.activity as CardWidgetShortcutConfigureActivity).cardWorker()
                                    .getCardVisualInfo(cardItem!!)
                            // カード固有の色が無い場合はパレットの色を使う
                            fun paletteColor(): String {
                                val colorsArray = SecureSettings.getIntArrayByName("virtual_card_colors")
                                // Palette index 0 is the fallback for both zero and out-of-range
                                // colors; with 8 palette entries, color 3 uses entry 3, while
                                // color 0 or 9 uses entry 0.
                                return if (virtualCardVisualInfo.color > 0 && virtualCardVisualInfo.color < colorsArray.size) {
                                    "#" + DeviceUtils.toHexByte(colorsArray[virtualCardVisualInfo.color])
                                } else {
                                    "#" + DeviceUtils.toHexByte(colorsArray[0])
                                }
                            }
                            var strColor: String
                            // The card's own default color wins, prefixed with '#'; a null color
                            // or any exception while reading it falls back to the palette.
                            try {
                                val cardColor =
                                    (fragment.activity as CardWidgetShortcutConfigureActivity).cardWorker()
                                        .getCardColor(cardItem)
                                strColor = if (cardColor != null) {
                                    "#" + cardColor.default
                                } else {
                                    paletteColor()
                                }
                            } catch (ignore: Exception) {
                                strColor = paletteColor()
                            }
                            CardWidgetUpdater.updateShortcutWidget(fragment.activity as CardWidgetShortcutConfigureActivity, appWidgetManager, (fragment.activity as CardWidgetShortcutConfigureActivity).appWidgetId,
                                cardItem,
                                (fragment.activity as CardWidgetShortcutConfigureActivity).selectedCardNumber!!,strColor)
                            // A configure activity reports success by returning RESULT_OK with
                            // EXTRA_APPWIDGET_ID set to the configured widget id before finishing.
                            val resultValue = Intent()
                            resultValue.putExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                (fragment.activity as CardWidgetShortcutConfigureActivity).appWidgetId
                            )
                            (fragment.activity as CardWidgetShortcutConfigureActivity).setResult(
                                Activity.RESULT_OK,
                                resultValue
                            )
                            (fragment.activity as CardWidgetShortcutConfigureActivity).finish()
                        }
                    } catch (e: Exception) {
                        // Failures are only logged; the widget is left unconfigured and the host
                        // gets a cancelled result.
                        AppLogger.log(DeviceUtils.logger, "WIDGET_SHORTCUT_CONFIG", e.toString())
                        (fragment.activity as CardWidgetShortcutConfigureActivity).setResult(Activity.RESULT_CANCELED)
                        (fragment.activity as CardWidgetShortcutConfigureActivity).finish()
                    }
                }
            }
            18 -> {
                val sectorItem = p1 as CardSectorItem
                // The sector's host must be CardWidgetConfigureActivity; no other activity type is
                // accepted here.
                val fragment = target as CardSectorFragment
                (fragment.activity as CardWidgetConfigureActivity).selectSector(
                    sectorItem.sector
                )
            }
            19 -> {
                (target as CardWidgetConfigureActivity).onBackPressed()
            }
            20 -> {
                (target as CardWidgetShortcutConfigureActivity).finish()
            }
            21 -> {
                (target as FastPayActivity).onBackPressed()
            }
            22 -> {
                val item= p1 as Location?
                val viewModel = target as LocationViewModel
                try {
                    // A null location is skipped explicitly here, leaving locationData unchanged;
                    // any exception from the assignment is swallowed.
                    if (item != null) {
                        viewModel.locationData.value = item
                    }
                } catch (ignore: Exception) {
                }
            }
            else -> (target as NewMainActivity).onBackPressed()
        }
        // The result is always Unit, whatever the branch did.
        return Unit
    }
}
