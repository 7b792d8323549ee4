package app.ui

import android.nfc.Tag
import app.map.tags.readCardCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel

class NfcTagReadCoroutine(
    private val viewModel: CardNfcFragmentViewModel,
    private val tag: Tag
) {
    /**
     * The read runs on the IO dispatcher. Any exception, including one from the repository lookup,
     * is swallowed, so callers cannot tell a failed read from a successful one.
     */
    suspend fun read() {
        try {
            val repository = viewModel.cityExport.repository
            withContext(Dispatchers.IO) {
                readCardCoroutine(tag, repository)
            }
        } catch (_: Exception) { }
    }
}
