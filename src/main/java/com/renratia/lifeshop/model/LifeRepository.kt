/*
 * Talks to the Life server through a Retrofit client that is built once per repository. The base
 * URL comes from a system property or the current shop environment. Each call reads the stored
 * token, sends it as a Bearer header, awaits the deferred reply and returns Success or Failure, so
 * server and network exceptions reach callers as values. Standalone registration stays local and
 * never reaches the network. safeApiCall is a separate wrapper that turns a thrown exception into
 * an IOException failure.
 */
package com.renratia.lifeshop.model

import android.app.Application
import android.util.Log
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renratia.life.world.LIFE_SERVER_URL_SETTING
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopMode
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * store is sent with version checks and store content requests so the server can tell the two
 * markets apart.
 */
class LifeRepository(val context: Application, val store: String): ILifeService {

    companion object {
        private val TAG = LifeRepository::class.java.simpleName
    }

    /**
     * Supplies both the shop environment used for the URL and the token. The token is read again
     * on every call, so a token saved after construction is still used.
     */
    private val localDataManager = LocalDataManager.getInstance(context)
    /**
     * Any mode other than PRODUCTION or STAGE falls through to the dev server, unless the setting
     * lifeserver.url names a server. Retrofit requires each base URL to end with "/".
     */
    val baseurl: String = System.getProperty(LIFE_SERVER_URL_SETTING)?.let { "$it/" } ?: when (localDataManager.currentShopEnv()) {
        ShopMode.PRODUCTION -> "https://api.example/api/v3/"
        ShopMode.STAGE -> "https://api-staging.example/api/v3/"
        else -> "https://api-dev.example/api/v3/"
    }
    /**
     * Sent with store content requests so the server can pick the content language.
     */
    val language = context.getString(R.string.lifelangkey) ?: "en"
    val client: ILifeServerApi

    /**
     * Runs after the property initializers above, so baseurl is already set when Retrofit reads
     * it.
     */
    init {
        Log.i(TAG,"LifeServerApi initiated with ${baseurl}")
        val okHttpClient = OkHttpClient.Builder().build()
        // Moshi consults adapters in the order they are added, so PayloadAdapter handles its types
        // before the reflective Kotlin factory does.
        val moshi = Moshi.Builder()
            .add(PayloadAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
        // The coroutine call adapter lets the API methods return Deferred values, which each
        // method below suspends on with await().
        client = Retrofit.Builder()
            .baseUrl(baseurl)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(okHttpClient)
            .build()
            .create(ILifeServerApi::class.java)
    }

    override suspend fun versionCheck(version: String): LifeServerResult<VersionResponse> {
        return try {
            // No token is sent here, so this check works before the user has an account.
            Success(client.versionCheck(VersionRequest(store, version)).await())
        } catch (ex: Exception) {
            Failure(ex)
        }
    }

    override suspend fun getStoreContent(version: Int): LifeServerResult<LifeShopServerContent> {
        return try {
            Success(client.getStoreContent("Bearer ${localDataManager.getToken()}", store, version, language, false).await())
        } catch (ex: Exception) {
            Failure(ex)
        }
    }

    override suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse> {
        return try {
            Success(client.getUnlockedScenes("Bearer ${localDataManager.getToken()}").await())
        } catch (ex: Exception) {
            Failure(ex)
        }
    }

    override suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse> {
        return try {
            Success(client.claimProduct("Bearer ${localDataManager.getToken()}", request).await())
        } catch (ex: Exception) {
            Failure(ex)
        }
    }

    override suspend fun createAccount(name: String, email: String, password: String, deviceId: String): LifeServerResult<TokenResponse> {
        return try {
            // This is the only call that needs no token, because its response provides one.
            Success(client.createToken(ProfileRequest(name, email, password, deviceId)).await())
        } catch (ex: Exception) {
            Failure(ex)
        }
    }

    override suspend fun registerStandalone(productId: String): LifeServerResult<String> {
        return try {
            // Standalone registration is not sent to the server; it always succeeds.
            Success("ok")
        } catch (ex: Exception) {
            Failure(ex)
        }
    }
}

/**
 * Any exception thrown by call becomes a Failure wrapping an IOException with errorMessage and the
 * original as its cause. A Failure that call returns itself passes through unchanged.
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
