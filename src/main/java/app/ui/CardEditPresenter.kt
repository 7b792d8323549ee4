package app.ui

import android.content.Context
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/*
 * The edit calls VirtualCardBottomSheetFragment makes on its presenter, which is typed
 * BleResponseHandler here and which no screen of this version sets (nothing creates that sheet):
 * only what compiling needs.
 */
fun BleResponseHandler.vCardUpdateEditCard(
    context: Context, number: String, vid: String, newNumber: String, name: String, color: Int,
    onResult: (Boolean) -> Unit, onError: (Int, Int) -> Unit,
) {}

fun BleResponseHandler.persistVirtualCardVisualInfo(number: String, newNumber: String, info: VirtualCardVisualInfo, vid: String) {}

fun BleResponseHandler.deleteCardFromUserFleetDrawer(number: String) {}

/** The edit sheet's content, which it moves clear of the system bars. */
val VirtualCardBottomSheetFragment.bottomSheetContainer: android.view.View get() = requireView()
