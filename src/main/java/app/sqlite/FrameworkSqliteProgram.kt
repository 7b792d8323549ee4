/*
 * Adapts an Android SQLiteProgram to SupportSQLiteProgram by passing each bind, clearBindings and
 * close call unchanged to delegate. The overrides are final, so subclasses can add members but
 * cannot change how binding works.
 */
package app.sqlite

import android.database.sqlite.SQLiteProgram
import androidx.sqlite.db.SupportSQLiteProgram

open class FrameworkSqliteProgram(
    val delegate: SQLiteProgram
) : SupportSQLiteProgram {

    final override fun bindNull(index: Int) {
        // The index goes through as is; SQLiteProgram parameter indices start at 1.
        delegate.bindNull(index)
    }

    final override fun bindString(index: Int, value: String) {
        delegate.bindString(index, value)
    }

    final override fun bindDouble(index: Int, value: Double) {
        delegate.bindDouble(index, value)
    }

    final override fun bindLong(index: Int, value: Long) {
        delegate.bindLong(index, value)
    }

    final override fun bindBlob(index: Int, value: ByteArray) {
        delegate.bindBlob(index, value)
    }

    final override fun clearBindings() {
        // This clears all bound values on the delegate, so every parameter is null until it is
        // bound again.
        delegate.clearBindings()
    }

    final override fun close() {
        delegate.close()
    }
}
