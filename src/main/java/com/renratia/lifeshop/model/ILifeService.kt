package com.renratia.lifeshop.model

/**
 * Every call suspends and reports its outcome as a LifeServerResult. LifeServiceFactory returns a
 * LifeRepository for DEVELOP, STAGE and PRODUCTION, and a MockLifeService for MOCK.
 */
interface ILifeService {

    /**
     * Claim a purchased product with the Life server.
     */
    suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse>

    /**
     * Create a new user account using the provided information.
     */
    suspend fun createAccount(
        name: String,
        email: String,
        password: String,
        deviceId: String
    ): LifeServerResult<TokenResponse>

    /**
     * Get information about the Life World content in the store.
     */
    suspend fun getStoreContent(version: Int): LifeServerResult<LifeShopServerContent>

    /**
     * Get all the unlocked scenes for this user
     */
    suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse>

    /**
     * Register a particular standalone item.
     */
    suspend fun registerStandalone(productId: String): LifeServerResult<String>

    /**
     * Query the version of the Life Server Api.
     */
    suspend fun versionCheck(version: String): LifeServerResult<VersionResponse>
}
