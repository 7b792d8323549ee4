package network

/**
 * A request the backend refused or that could not be made. code is the backend status (non-zero),
 * the HTTP status for an HTTP failure (500, 503 ...), -2 when the server could not be reached and -1
 * for an unreadable answer.
 */
open class ServerException(val code: Int) : Exception("status $code")
