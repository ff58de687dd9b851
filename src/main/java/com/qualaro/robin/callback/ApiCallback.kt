/*
 * A generic result listener: success may carry a null result and failure a null message.
 */
package com.qualaro.robin.callback

interface ApiCallback<T> {
    fun onSuccess(result: T?)
    fun onFailure(errorMessage: String?)
}
