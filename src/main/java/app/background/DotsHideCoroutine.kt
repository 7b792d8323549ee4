/*
 * Coroutine block that hides the splash fragment's front and back dot views, keeping their layout
 * space.
 */
package app.background

import android.view.View
import kotlinx.coroutines.CoroutineScope

class DotsHideCoroutine(private val fragment: SplashFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.dotsFront.visibility = View.INVISIBLE
        fragment.dotsBack.visibility = View.INVISIBLE
    }
}
