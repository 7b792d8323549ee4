package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.background.SplashFragment
import ru.cyvezo.transport.App

/**
 * The splash's delayed steps; kind picks the step.
 * - 0 and 1 run on their own thread while the splash shows an offline message: they wait until the
 *   network is back and the splash is in front, then retry on the main thread. Kind 0 (the
 *   connection check found no network) runs the connection check again; kind 1 (the splash went on
 *   with stored data) goes online with openMainScreen. They give up once the splash is gone or the
 *   main flow has started.
 * - 3 runs on the main thread when the splash animation is over: it opens the main screen.
 * - 4 runs 15 s after the Play update reported PENDING: if the update step is still open, the
 *   splash stops waiting for it and goes on.
 */
class DelayedRunnable(private val fragment: SplashFragment, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0, 1 -> waitForNetwork()
            3 -> fragment.openNewMainActivity()
            else -> {
                if (!fragment.updateFlowDone) {
                    fragment.updateFlowDone = true
                    fragment.prepareSplash()
                    fragment.checkConnectionAndToken()
                }
            }
        }
    }

    private fun waitForNetwork() {
        while (true) {
            try {
                Thread.sleep(POLL_MS)
            } catch (e: InterruptedException) {
                return
            }
            if (!fragment.isAdded || !fragment.splashAllowed) return
            // Kind 1 only takes the splash online; it is not needed once something else has.
            if (kind == 1 && App.onlineLoaded) return
            // In the background the retry waits until the splash is resumed.
            if (fragment.isPaused || !hasInternet()) continue
            Handler(Looper.getMainLooper()).post {
                if (fragment.isAdded && fragment.splashAllowed) {
                    if (kind == 0) fragment.checkConnectionAndToken() else fragment.openMainScreen()
                }
            }
            return
        }
    }

    private fun hasInternet(): Boolean = try {
        val connectivityManager =
            App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } catch (e: Exception) {
        false
    }

    private companion object {
        const val POLL_MS = 1000L
    }
}
