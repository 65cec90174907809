/*
 * Outcome of a data call: Success carries the value, Error a message.
 */
package com.example.data.repository

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
}
