package app.sqlite

import android.content.Context
import app.providers.InstanceProvider

class FrameworkSqliteOpenHelper(
    val context: Context,
    val databaseName: String?,
    val callback: e0.b_2,
    val useNoBackupDirectory: Boolean,
    val allowDataLoss: Boolean
) : e0.e_2 {

    // The open helper is only created on first access
    val lazyDelegate: Lazy<OpenHelper> =
        lazy(InstanceProvider(this, 1))

    var verifying = false

    /**
     * Only closes a helper that already exists, so closing before first use never creates one just
     * to close it.
     */
    override fun close() {
        if (lazyDelegate.isInitialized()) {
            lazyDelegate.value.close()
        }
    }

    /**
     * The first call creates the helper through the lazy delegate.
     */
    fun getWritableDatabase(): e0.a_2 =
        lazyDelegate.value.getSupportDatabase(true)

    companion object {
        private const val TAG = "SupportSQLite"
    }
}
