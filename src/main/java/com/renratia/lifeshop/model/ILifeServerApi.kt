package com.renratia.lifeshop.model

import com.renratia.life.world.RegisterStandaloneResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The life server's API, as the shop (LifeRepository) and the companion plugin
 * (com.renratia.life.world.LifeRepository) call it. Calls other than versionCheck and createToken
 * carry the player's token as "Bearer <token>".
 */
interface ILifeServerApi {
    @POST("version")
    fun versionCheck(@Body request: VersionRequest): Deferred<VersionResponse>

    @GET("store/{store}/content")
    fun getStoreContent(
        @Header("Authorization") auth: String,
        @Path("store") store: String,
        @Query("version") version: Int,
        @Query("language") language: String,
        @Query("flag") flag: Boolean
    ): Deferred<LifeShopServerContent>

    @GET("scenes")
    fun getUnlockedScenes(@Header("Authorization") auth: String): Deferred<ScenesResponse>

    @POST("claim")
    fun claimProduct(@Header("Authorization") auth: String, @Body request: RegisterProductRequest): Deferred<RegisterProductResponse>

    @POST("token")
    fun createToken(@Body request: ProfileRequest): Deferred<TokenResponse>

    @POST("standalone")
    fun registerStandalone(@Header("Authorization") auth: String, @Body request: RegisterStandaloneRequest): Deferred<RegisterStandaloneResponse>
}
