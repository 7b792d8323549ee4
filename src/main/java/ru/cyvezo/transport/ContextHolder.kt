package ru.cyvezo.transport

import android.content.Context

/** The application context for code that has no context of its own. */
object ContextHolder {
    val appContext: Context
        get() = App.appContext
}
