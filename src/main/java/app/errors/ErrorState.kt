package app.errors

/**
 * A failed request as LiveData carries it: observers tell it from a normal value by its type and
 * read the exception from reason. isEnabled is the flag the failing call passes along with it.
 */
class ErrorState(val reason: Exception, val isEnabled: Boolean = false)
