/*
 * Runnable that swaps the fragment's NFC image views and starts one animation chosen by type: 0
 * search, 1 read, and any other value fail.
 */
package app.ui

import android.view.View

class AnimationStarter(
    val target: FastPayFragment,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                target.nfcSearchImageView.visibility = View.VISIBLE
                target.nfcReadImageView.visibility = View.INVISIBLE
                target.animNFCSearch.start()
            }
            1 -> {
                target.animNFCRead.start()
            }
            else -> {
                target.nfcFailImageView.visibility = View.VISIBLE
                target.nfcReadImageView.visibility = View.INVISIBLE
                target.animNFCFail.start()
            }
        }
    }
}
