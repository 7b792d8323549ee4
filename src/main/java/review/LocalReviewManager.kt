package review

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The review flow of the build without Google services (F-Droid): instead of the in-app review it
 * opens the app's page in the store app the device has, or on the F-Droid site. onDone runs once
 * the page has been asked for.
 */
class LocalReviewManager(
    private val context: Context,
    private val onDone: (() -> Unit)?
) {
    fun launchReview() {
        val packageName = context.packageName
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/packages/$packageName/"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e2: ActivityNotFoundException) {
            }
        }
        onDone?.invoke()
    }
}
