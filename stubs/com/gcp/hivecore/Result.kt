// Stands in for the maker's core library result of a network call.
package com.gcp.hivecore

class Result private constructor(val isFailure: Boolean, val message: String?) {
    val isSuccess: Boolean get() = !isFailure

    override fun toString() = if (isFailure) "Result(failure: $message)" else "Result(success)"

    companion object {
        fun success(message: String? = null) = Result(false, message)
        fun failure(message: String?) = Result(true, message)
    }
}
