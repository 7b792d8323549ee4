/*
 * Implements SupportSQLiteOpenHelper by forwarding every call to a lazily created OpenHelper. The
 * delegate comes from InstanceProvider, which is given this helper, so the constructor values are
 * available to it. The writable and readable database getters and the WAL setting create the
 * delegate on first use.
 */
package app.sqlite

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.providers.InstanceProvider

class FrameworkSqliteOpenHelper(
    val context: Context,
    override val databaseName: String?,
    val callback: SupportSQLiteOpenHelper.Callback,
    val useNoBackupDirectory: Boolean,
    val allowDataLoss: Boolean
) : SupportSQLiteOpenHelper {

    // The open helper is only created on first access
    val lazyDelegate: Lazy<OpenHelper> =
        lazy(InstanceProvider(this, 1))

    var verifying = false

    override fun close() {
        // close only acts if the delegate exists, so closing an unused helper does not create or
        // open it.
        if (lazyDelegate.isInitialized()) {
            lazyDelegate.value.close()
        }
    }

    override val writableDatabase: SupportSQLiteDatabase
        get() = lazyDelegate.value.getSupportDatabase(true)

    override val readableDatabase: SupportSQLiteDatabase
        get() = lazyDelegate.value.getSupportDatabase(false)

    override fun setWriteAheadLoggingEnabled(enabled: Boolean) =
        lazyDelegate.value.setWriteAheadLoggingEnabled(enabled)

    companion object {
        private const val TAG = "SupportSQLite"
    }
}
