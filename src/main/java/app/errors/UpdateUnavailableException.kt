package app.errors

/** An update flow was asked for while the store offers no update. */
class UpdateUnavailableException(message: String) : IllegalStateException(message)
