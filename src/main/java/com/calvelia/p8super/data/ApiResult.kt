/*
 * Models a call outcome as a value, an unauthorized message or an error message; the failure cases
 * extend ApiResult<Nothing>, so covariant out T lets them fit any ApiResult<T>.
 */
package com.calvelia.p8super.data

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Unauthorized(val message: String) : ApiResult<Nothing>()
    data class Err(val message: String) : ApiResult<Nothing>()
}
