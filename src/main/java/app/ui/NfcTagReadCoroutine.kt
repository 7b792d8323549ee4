package app.ui

import android.nfc.Tag
import app.map.tags.readCardCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel

class NfcTagReadCoroutine(
    private val viewModel: CardNfcFragmentViewModel,
    private val tag: Tag
) {
    /**
     * The read runs on the IO dispatcher; its answer goes to the view model's cardData. Any
     * exception other than cancellation, including one from the repository lookup, sets isError instead.
     */
    suspend fun read() {
        try {
            val repository = viewModel.cityExport.repository
            viewModel.cardData.value = withContext(Dispatchers.IO) {
                readCardCoroutine(tag, repository)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { viewModel.isError.value = true }
    }
}
