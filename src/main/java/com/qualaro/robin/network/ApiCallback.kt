/*
 * Takes either one typed result or a non-null error message.
 */
package com.qualaro.robin.network

abstract class ApiCallback<T> {
    abstract fun onSuccess(result: T)
    abstract fun onError(errorMessage: String)
}
