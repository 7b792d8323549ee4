package app.sqlite

import android.database.sqlite.SQLiteProgram

/**
 * Forwards each bind and close to the wrapped SQLiteProgram. Bind indexes follow its rules and
 * start at 1.
 */
open class FrameworkSqliteProgram(
    val delegate: SQLiteProgram
) : e0.f {

    /**
     * These overrides are final, so subclasses cannot change the forwarding.
     */
    final override fun F(index: Int) {
        delegate.bindNull(index)
    }

    final override fun g(index: Int, value: String) {
        delegate.bindString(index, value)
    }

    final override fun l(index: Int, value: Double) {
        delegate.bindDouble(index, value)
    }

    final override fun p(index: Int, value: Long) {
        delegate.bindLong(index, value)
    }

    final override fun v(index: Int, value: ByteArray) {
        delegate.bindBlob(index, value)
    }

    final override fun close() {
        delegate.close()
    }
}
