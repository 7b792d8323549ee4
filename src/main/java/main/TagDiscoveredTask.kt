package main

import android.nfc.Tag
import app.background.NfcTagHandler
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity
import util.Features

/**
 * A card tag found by reader mode, handled on the main thread by NfcTagHandler (the screen that
 * takes it). Nothing happens without a tag or with NFC reading off.
 */
class TagDiscoveredTask(
    private val activity: NewMainActivity,
    private val tag: Tag?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (tag == null || !Features.isNfcReadEnabled()) return
        NfcTagHandler(activity, tag).handle()
    }
}
