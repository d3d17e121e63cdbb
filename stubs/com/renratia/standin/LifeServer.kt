/*
 * Stand-in for the life server (the shop's and the companion plugin's server), which can't be had
 * here: a small HTTP server on 127.0.0.1 behind the paths of ILifeServerApi. It issues one token per
 * device, refuses a call with a missing or unknown Bearer token (401), answers the version check from
 * its minimum version, serves the store catalog (the JSON shape of assets/MockProducts.json) with each
 * pack's state for the player, keeps each account's unlocked scenes and content, unlocks a pack's
 * scenes and content on a claim and a standalone app's packs on its registration.
 * Its data: the catalog, and per pack the scenes and content it unlocks, per standalone app its packs.
 * Point the clients at it with the system property lifeserver.url = url().
 */
package com.renratia.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class LifeServer(
    private val catalog: String,
    private val packScenes: Map<String, List<String>> = emptyMap(),
    private val packContent: Map<String, List<String>> = emptyMap(),
    private val standalonePacks: Map<String, List<String>> = emptyMap(),
    var minimumVersion: String = "1.0"
) {
    private class Account(val deviceId: String) {
        val packs = linkedSetOf<String>()
        val scenes = linkedSetOf<String>()
        val content = linkedSetOf<String>()
    }

    private val accounts = mutableMapOf<String, Account>()
    private val accountsByDevice = mutableMapOf<String, Account>()
    private val tokensByDevice = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Every request, as "METHOD /path", for runs and tests to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    /** The server's address, without a trailing "/". */
    fun url() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** Forgets a token, as when it expires: its calls are refused until the device asks for a new one, which reaches the same account. */
    @Synchronized
    fun expireToken(token: String) {
        val account = accounts.remove(token) ?: return
        tokensByDevice.remove(account.deviceId)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $path")
        val body = exchange.requestBody.bufferedReader().readText()
        val storePath = Regex("/store/([^/]+)/content").matchEntire(path)
        val (status, answer) = when {
            exchange.requestMethod == "POST" && path == "/token" -> 200 to token(JSONObject(body))
            exchange.requestMethod == "POST" && path == "/version" -> 200 to version(JSONObject(body))
            else -> {
                val account = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accounts[it] }
                when {
                    account == null -> 401 to JSONObject().put("error", "unauthorized")
                    exchange.requestMethod == "GET" && storePath != null -> 200 to content(account)
                    exchange.requestMethod == "GET" && path == "/scenes" -> 200 to scenes(account)
                    exchange.requestMethod == "POST" && path == "/claim" -> claim(account, JSONObject(body))
                    exchange.requestMethod == "POST" && path == "/standalone" -> standalone(account, JSONObject(body))
                    else -> 404 to JSONObject().put("error", "not found")
                }
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun token(profile: JSONObject): JSONObject {
        val deviceId = profile.getString("deviceId")
        val account = accountsByDevice.getOrPut(deviceId) { Account(deviceId) }
        val token = tokensByDevice.getOrPut(deviceId) {
            UUID.randomUUID().toString().also { accounts[it] = account }
        }
        return JSONObject().put("token", token)
    }

    private fun version(request: JSONObject): JSONObject {
        val outdated = compareVersions(request.getString("version"), minimumVersion) < 0
        return JSONObject()
            .put("platform", request.getString("platform"))
            .put("version", minimumVersion)
            .put("updateExists", outdated)
            .put("lockApp", false)
            .put("lockStore", outdated)
    }

    /** Compares dotted version names part by part as numbers ("1.10" is above "1.9"; a missing part counts as 0). */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    private fun content(account: Account): JSONObject {
        val content = JSONObject(catalog)
        val packs = content.getJSONArray("packs")
        for (i in 0 until packs.length()) {
            val pack = packs.getJSONObject(i)
            if (pack.getString("packId") in account.packs) pack.put("state", "unlocked")
        }
        return content
    }

    private fun scenes(account: Account) =
        JSONObject().put("scenes", JSONArray(account.scenes.toList())).put("content", JSONArray(account.content.toList()))

    private fun unlock(account: Account, packId: String) {
        account.packs.add(packId)
        account.scenes.addAll(packScenes[packId].orEmpty())
        account.content.addAll(packContent[packId].orEmpty())
    }

    private fun packs(): List<JSONObject> = JSONObject(catalog).getJSONArray("packs").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun claim(account: Account, request: JSONObject): Pair<Int, JSONObject> {
        val sku = request.getString("sku")
        val pack = packs().firstOrNull { it.getString("sku") == sku } ?: return 404 to JSONObject().put("error", "unknown sku $sku")
        val packId = pack.getString("packId")
        val children = pack.optJSONArray("childPacks")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        (listOf(packId) + children).forEach { unlock(account, it) }
        val ids = listOf(packId) + children
        return 200 to JSONObject()
            .put("packId", packId)
            .put("scenes", JSONArray(ids.flatMap { packScenes[it].orEmpty() }))
            .put("content", JSONArray(ids.flatMap { packContent[it].orEmpty() }))
    }

    private fun standalone(account: Account, request: JSONObject): Pair<Int, JSONObject> {
        val productId = request.getString("productId")
        val packs = standalonePacks[productId] ?: return 404 to JSONObject().put("error", "unknown standalone $productId")
        packs.forEach { unlock(account, it) }
        return 200 to JSONObject().put("status", "ok").put("purchaseId", UUID.randomUUID().toString())
    }
}
