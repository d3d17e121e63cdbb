package com.renratia.lifeshop.model

import java.io.IOException

/**
 * Any Exception from call becomes a Failure wrapping IOException(errorMessage, cause).
 */
suspend fun <T : Any> safeApiCall(
    call: suspend () -> LifeServerResult<T>,
    errorMessage: String
): LifeServerResult<T> {
    return try {
        call()
    } catch (e: Exception) {
        // An exception was thrown when calling the API so we're converting this to an IOException
        Failure(IOException(errorMessage, e))
    }
}
