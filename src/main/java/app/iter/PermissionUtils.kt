/*
 * Answers whether a runtime permission is currently granted, comparing ContextCompat's check with
 * PackageManager.PERMISSION_GRANTED.
 */
package app.iter

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** The app holds the runtime permission. */
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
