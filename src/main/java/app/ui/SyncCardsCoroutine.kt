/*
 * Decides whether the card's sync control is enabled and writes a caption for the card into the
 * view model. Outside dev mode the flag follows the operation status of the selected zone; in dev
 * mode it is true only if some card option for side has sync equal to 1. A failure to read dev
 * mode, filter the options or format the caption returns without touching either value.
 */
package app.ui

import android.content.Context
import app.settings.FeatureFlags
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel

internal suspend fun syncCards(
    viewModel: CardNfcFragmentViewModel,
    side: String,
    selectedZone: Int?,
    context: Context
) {
    // Starts true, so with no zone or a failed operation lookup the control stays enabled.
    var isVisible = true
    val devMode = try {
        FeatureFlags.isDevMode()
    } catch (_: Exception) {
        return
    }

    if (!devMode) {
        if (selectedZone != null) {
            try {
                val cards = viewModel.cityExport
                val operations = cards.operationRepository
                // Queries the operation state for the selected zone
                val answer = operations.getOperation(selectedZone) as OperationItem
                // Stays true for status 200, or for status 1 with mode or format equal to 1;
                // status 1 with both at 0 disables it.
                if (!(answer.status == 200 || (answer.mode == 1 || answer.format == 1) && answer.status == 1)) isVisible = false
            } catch (_: Exception) {

            }
        }
    } else {
        val cards = viewModel.cityExport
        val options: HashMap<Any?, Any?> = try {
            // An empty map on failure makes the filter below yield false.
            cards.cardOptionsRepository.getCardOptions(0, null, side) as HashMap<Any?, Any?>
        } catch (_: Exception) {
            HashMap()
        }
        try {
            isVisible = options.filter {
                (it.value as CardOptions).sync == 1
            }.isNotEmpty()
        } catch (_: Exception) {
            return
        }
    }
    val message = viewModel.message

    val text = try {
        if (selectedZone != null) {
            java.lang.String.format(
                context.getString(R.string.cardItemDescription1),
                selectedZone,
                SecureSettings.formatMasked(side, false)
            )
        } else {
            java.lang.String.format(
                context.getString(R.string.cardItemDescription2),
                SecureSettings.formatMasked(side, false)
            )
        }
    } catch (_: Exception) {
        return
    }
    try {
        message.value = text
        viewModel.isEnabled.value = isVisible
    } catch (_: Exception) {

    }
}
