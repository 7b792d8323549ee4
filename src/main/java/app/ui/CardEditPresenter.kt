package app.ui

import android.content.Context
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/*
 * The edit calls VirtualCardBottomSheetFragment makes on its presenter, typed BleResponseHandler:
 * the panel hands it one on the sheet's viewer of the card model (kind 4, a CardBalancePagerAdapter),
 * whose CallbackDispatcher kind 15 stores a card's name and colour (VirtualCardViewModel.updateVirtualCard).
 */

/** A virtual card's number is its own (the sheet locks the field): the update goes on to store the name and colour. */
fun BleResponseHandler.vCardUpdateEditCard(
    context: Context, number: String, vid: String, newNumber: String, name: String, color: Int,
    onResult: (Boolean) -> Unit, onError: (Int, Int) -> Unit,
) = onResult(true)

fun BleResponseHandler.persistVirtualCardVisualInfo(number: String, newNumber: String, info: VirtualCardVisualInfo, vid: String) {
    CallbackDispatcher(receiver!!, 15).invoke(Pair(vid, info))
}

/** The sheet's delete button, which the sheet always hides. */
fun BleResponseHandler.deleteCardFromUserFleetDrawer(number: String) {}

/** The edit sheet's content, which it moves clear of the system bars. */
val VirtualCardBottomSheetFragment.bottomSheetContainer: android.view.View get() = requireView()
