package app.api

import network.ServerException

/** Thrown by the repositories for a non-zero answer status; see ServerException for the codes. */
class ApiException(code: Int) : ServerException(code)
