/*
 * Implements ILifeService with fixed canned responses instead of calling a server, so every method
 * except getStoreContent returns a constant Success. getStoreContent reads MockProducts.json from
 * the app assets through the optional Context and parses it with the shared jsonparser. When there
 * is no context or no asset stream, it returns a Failure instead.
 */
package com.renratia.lifeshop.model

import android.content.Context
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import java.io.BufferedReader
import java.util.UUID

class MockLifeService(val context: Context?) : ILifeService {

    override suspend fun versionCheck(version: String): LifeServerResult<VersionResponse> {
        return Success(VersionResponse("amazon", "1.1.1", false, false, false))
    }

    override suspend fun getStoreContent(version: Int): LifeServerResult<LifeShopServerContent> {
        // A null context, or a null stream, skips the let block and falls through to the Failure
        // below.
        val testProducts = context?.assets?.open("MockProducts.json")
        testProducts?.let {
            val fileString = testProducts
                .bufferedReader()
                .use(
                    BufferedReader::readText
                )
            val testProduct =
                jsonparser.adapter(LifeShopServerContent::class.java).fromJson(fileString)
            // If parsing yields null, an empty LifeShopServerContent is returned rather than a
            // Failure.
            return Success(testProduct ?: LifeShopServerContent(emptyList(), emptyList(), emptyList()))
        }
        logWarning(TAG, "InputStream was null!?")
        return Failure(exception = Exception("Failed to read MockProducts"))
    }

    override suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse> {
        logDebug(TAG, "Claiming product: $request")
        // The scene ids returned here match the scene list that getUnlockedScenes reports.
        return Success(
            RegisterProductResponse(
                "pack.mock",
                listOf("bogus.scene.1", "bogus.scene.2"),
                emptyList()
            )
        )
    }

    override suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse> {
        return Success(ScenesResponse(listOf("bogus.scene.1", "bogus.scene.2"), listOf("bogus.content.1", "bogus.content.2")))
    }

    override suspend fun createAccount(name: String, email: String, password: String, deviceId: String): LifeServerResult<TokenResponse> {
        logDebug(TAG, "Creating account: $name, $email, $deviceId")
        // Each call returns a fresh random UUID as the token.
        return Success(TokenResponse(UUID.randomUUID().toString()))
    }

    override suspend fun registerStandalone(productId: String): Success<String> {
        return Success("ok")
    }

    companion object {
        val TAG = MockLifeService::class.java.simpleName
    }
}
