/*
 * Builds one Retrofit client for the life server when constructed and exposes its calls as suspend
 * functions that return LifeServerResult. Each call awaits the Deferred that the coroutine adapter
 * produces. It yields Success with the body, or Failure with any exception thrown, so callers
 * branch on the result instead of catching. safeApiCall gives any suspend block the same shape and
 * wraps thrown exceptions in an IOException.
 */
package com.renratia.life.world

import android.content.Context
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.ILifeServerApi
import com.renratia.lifeshop.model.LifeServerResult
import com.renratia.lifeshop.model.ProfileRequest
import com.renratia.lifeshop.model.RegisterStandaloneRequest
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.TokenResponse
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class LifeRepository(context: Context) {
    /**
     * Retrofit rejects a base URL whose path does not end in "/", so the slash is appended to the
     * configured value: the lifeserver_url string, unless the setting lifeserver.url names another.
     */
    val baseurl = System.getProperty(LIFE_SERVER_URL_SETTING, getLifeBaseUrl(context)) + "/"

    val client: ILifeServerApi

    init {
        val httpClient = OkHttpClient.Builder().build()
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // Moshi with the Kotlin reflection adapter maps JSON to Kotlin classes, and the coroutine
        // adapter makes interface methods return Deferred.
        client = Retrofit.Builder()
            .baseUrl(baseurl)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(httpClient)
            .build()
            .create(ILifeServerApi::class.java)
    }

    suspend fun createAccount(name: String, email: String, password: String, deviceId: String): LifeServerResult<TokenResponse> {
        return try {
            // With the coroutine adapter, a non-2xx status makes await() throw, so server errors
            // reach the catch along with network failures.
            val tokenResponse = client.createToken(ProfileRequest(name, email, password, deviceId)).await()
            Success(tokenResponse)
        } catch (e: Exception) {
            Failure(e)
        }
    }

    suspend fun registerStandalone(token: String, productId: String): LifeServerResult<RegisterStandaloneResponse> {
        try {
            // The raw token gets its scheme prefix here, so "abc" is sent as "Bearer abc", and
            // callers pass the token without it.
            return Success(client.registerStandalone(
                "Bearer " + token,
                RegisterStandaloneRequest(productId)).await())
        } catch (e: Exception) {
            log(TAG, "registerStandalone() failed with ${e.message}")
            return Failure(e)
        }
    }

    companion object {
        private val TAG = LifeRepository::class.java.simpleName
    }
}

/**
 * Only exceptions thrown by call are wrapped; a Failure that call returns passes through unchanged
 * with its original exception.
 */
suspend fun <T: Any> safeApiCall(
    call: suspend () -> LifeServerResult<T>,
    errorMessage: String): LifeServerResult<T> {
    return try {
        call()
    } catch (e: Exception) {
        Failure(IOException(errorMessage, e))
    }
}
