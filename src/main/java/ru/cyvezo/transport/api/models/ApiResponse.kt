/*
 * Wraps an integer status with an optional payload that may be null.
 */
package ru.cyvezo.transport.api.models

data class ApiResponse<T>(
    val status: Int,
    val data: T? = null
) {
    companion object {
        /**
         * Same as calling the constructor; data defaults to null.
         */
        fun <T> result(status: Int, data: T? = null): ApiResponse<T> {
            return ApiResponse(status, data)
        }
    }
}
