package com.renratia.life.world

import android.content.Context
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.renratia.utils.ResourceUtil
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class LifeRepository(context: Context) {
    /**
     * Retrofit rejects a base URL whose path does not end in "/", so the slash is appended to the
     * configured value.
     */
    val baseurl = ResourceUtil.getResourceString(context, "lifeserver_url") + "/"

    val client: ILifeServerApi

    init {
        val httpClient = OkHttpClient.Builder().build()
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // The coroutine call adapter lets the API methods return Deferred values, which are
        // awaited below.
        client = Retrofit.Builder()
            .baseUrl(baseurl)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(httpClient)
            .build()
            .create(ILifeServerApi::class.java)
    }

    /**
     * Never throws: network, HTTP and parsing errors all come back as Failure.
     */
    suspend fun createAccount(name: String, email: String, password: String, deviceId: String): LifeServerResult<TokenResponse> {
        return try {
            val tokenResponse = client.createToken(ProfileRequest(name, email, password, deviceId)).await()
            Success(tokenResponse)
        } catch (e: Exception) {
            Failure(e)
        }
    }

    suspend fun registerStandalone(token: String, productId: String): LifeServerResult<RegisterStandaloneResponse> {
        try {
            val deferredCall = client.registerStandalone(
                "Bearer " + token,
                RegisterStandaloneRequest(productId))

            val result = deferredCall.await()
            return Success(result)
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
 * Exceptions thrown by call are wrapped in an IOException carrying errorMessage, with the original
 * as cause. A Failure returned by call passes through unchanged.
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
