// Stand-ins on loopback for the servers the app talks to, with their data in stubs/data:
// the VelviLia account panel (sign-in, session, curated catalogs, favorites, reports, history,
// transcode stop) and the provider's Xtream server (player_api.php and stream paths, which answer
// with a generated PCM WAV that ExoPlayer plays without a decoder).
package com.velvilia.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.UUID

class StandInServers private constructor(private val dataDir: File) {
    private val provider: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val panel: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val providerUrl = "http://127.0.0.1:${provider.address.port}"
    val panelUrl = "http://127.0.0.1:${panel.address.port}/"
    private val tokens = Collections.synchronizedMap(mutableMapOf<String, JsonObject>())

    /** What the panel received: "favorites|reports|history <item_id> <detail>" and "transcode <url> <reason>". */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** While set, the panel answers every request with HTTP 503. */
    @Volatile var panelDown = false

    private fun data(name: String): JsonElement =
        JsonParser.parseString(File(dataDir, name).readText().replace("{provider}", providerUrl).replace("{panel}", panelUrl))

    init {
        provider.createContext("/") { exchange -> exchange.use { serveProvider(it) } }
        panel.createContext("/") { exchange -> exchange.use { servePanel(it) } }
        provider.start()
        panel.start()
    }

    fun stop() {
        provider.stop(0)
        panel.stop(0)
    }

    private fun serveProvider(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // Any username, password and id get the same WAV here; an Xtream server checks the
        // credentials first.
        if (path.matches(Regex("/(live|movie|series)/[^/]+/[^/]+/[^/]+"))) return sendWav(exchange)
        if (path != "/player_api.php") return sendJson(exchange, 404, JsonObject())
        val query = query(exchange)
        val catalog = data("provider.json").asJsonObject
        val user = catalog.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull {
            it["username"].asString == query["username"] && it["password"].asString == query["password"]
        } ?: return sendJson(exchange, 200, JsonObject().apply {
            add("user_info", JsonObject().apply { addProperty("auth", 0); addProperty("message", "Usuario del proveedor inválido.") })
            add("server_info", JsonObject())
        })
        val body: JsonElement = when (val action = query["action"]) {
            null -> JsonObject().apply {
                add("user_info", JsonObject().apply {
                    addProperty("username", user["username"].asString)
                    addProperty("auth", 1)
                    addProperty("status", "Active")
                    addProperty("exp_date", user["exp_date"].asString)
                    addProperty("max_connections", user["max_connections"].asString)
                    add("allowed_output_formats", JsonArray().apply { add("ts"); add("m3u8") })
                })
                add("server_info", JsonObject().apply {
                    addProperty("url", "127.0.0.1")
                    addProperty("port", provider.address.port.toString())
                    addProperty("timezone", "America/Argentina/Buenos_Aires")
                    addProperty("timestamp_now", System.currentTimeMillis() / 1000)
                })
            }
            "get_series_info" -> catalog.getAsJsonObject(action).get(query["series_id"]) ?: JsonArray()
            "get_vod_info" -> catalog.getAsJsonObject(action).get(query["vod_id"]) ?: JsonArray()
            else -> catalog.get(action) ?: JsonArray()
        }
        sendJson(exchange, 200, body)
    }

    private fun servePanel(exchange: HttpExchange) {
        if (panelDown) return sendJson(exchange, 503, message("El panel no está disponible."))
        // Channels the panel transcodes are served from its own proxy paths.
        if (exchange.requestURI.path.startsWith("/proxy/")) return sendWav(exchange)
        val path = exchange.requestURI.path.removePrefix("/api/app/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotBlank() }
            ?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        if (path == "login") return login(exchange, body)
        if (path == "transcode/stop") {
            received += "transcode ${body["url"]?.asString} ${body["reason"]?.asString}"
            return sendJson(exchange, 200, JsonObject())
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = token?.let { tokens[it] } ?: return sendJson(exchange, 401, message("La sesión venció. Ingresá de nuevo."))
        when (path) {
            // The account as it stands now in accounts.json, so one that expired since sign-in is refused.
            "session" -> {
                val current = accounts().first { it["username"] == account["username"] }
                expiredMessage(current)?.let { sendJson(exchange, 403, message(it)) } ?: sendJson(exchange, 200, session(token, current))
            }
            "catalog/live" -> sendJson(exchange, 200, data("live.json"))
            "catalog/vod" -> sendJson(exchange, 200, data(if (query(exchange)["kind"] == "SERIES") "series.json" else "movies.json"))
            "favorites", "reports", "history" -> {
                val detail = body["enabled"] ?: body["reason"] ?: body["position_ms"]
                received += "$path ${body["item_id"]?.asString} ${detail?.asString}"
                sendJson(exchange, 200, JsonObject())
            }
            else -> sendJson(exchange, 404, message("No encontrado."))
        }
    }

    private fun login(exchange: HttpExchange, body: JsonObject) {
        val account = accounts().firstOrNull { it["username"].asString == body["username"]?.asString }
        val expired = account?.let(::expiredMessage)
        when {
            account == null || account["password"].asString != body["password"]?.asString ->
                sendJson(exchange, 401, message("Usuario o contraseña incorrectos."))
            expired != null -> sendJson(exchange, 403, message(expired))
            else -> {
                val token = UUID.randomUUID().toString()
                tokens[token] = account
                sendJson(exchange, 200, session(token, account))
            }
        }
    }

    private fun accounts() = data("accounts.json").asJsonArray.map { it.asJsonObject }

    private fun expiredMessage(account: JsonObject): String? = account.takeIf { it["days_remaining"].asInt <= 0 }
        ?.let { "Tu cuenta venció el ${it["expires_at"].asString}. Renová tu plan para seguir mirando." }

    private fun session(token: String, account: JsonObject) = JsonObject().apply {
        addProperty("token", token)
        add("account", account.deepCopy().apply { remove("password"); remove("provider") })
        val credentials = account.getAsJsonObject("provider")
        add("provider", JsonObject().apply {
            addProperty("server_url", providerUrl)
            addProperty("username", credentials["username"].asString)
            addProperty("password", credentials["password"].asString)
            addProperty("status", "Active")
            addProperty("expiration_date", "1798761600")
            addProperty("max_connections", "2")
            addProperty("server_timezone", "America/Argentina/Buenos_Aires")
        })
    }

    /** Streams the WAV as it generates it; a player that stops reading ends the response. */
    private fun sendWav(exchange: HttpExchange) {
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, 44L + SAMPLE_RATE * 2L * STREAM_SECONDS)
        runCatching { writeWav(exchange.responseBody, STREAM_SECONDS) }
    }

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun sendJson(exchange: HttpExchange, code: Int, body: JsonElement) =
        send(exchange, code, Gson().toJson(body).toByteArray(), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** Twenty minutes: long enough that a host playing faster than real time stays mid-stream. */
        const val STREAM_SECONDS = 1200
        private const val SAMPLE_RATE = 8000
        // As a stream server does, the first burst fills the players' 9 s live start buffer at once.
        private const val BURST_SECONDS = 10
        private const val PACE = 4

        /**
         * Starts both servers and points the app's panel setting at this one.
         */
        fun start(dataDir: File = File(System.getProperty("stubs.dir", "stubs"), "data")): StandInServers =
            StandInServers(dataDir).also { System.setProperty("velvilia.api.url", it.panelUrl) }

        /** Writes a mono 16-bit PCM WAV of a quiet tone at 8 kHz, a second at a time. */
        fun writeWav(out: OutputStream, seconds: Int) {
            val samples = SAMPLE_RATE * seconds
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            header.put("data".toByteArray()).putInt(samples * 2)
            out.write(header.array())
            val second = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until SAMPLE_RATE) second.putShort((Math.sin(i * 2 * Math.PI * 440 / SAMPLE_RATE) * 2000).toInt().toShort())
            // Every stream goes out at a steady pace (a few times real time) after a first burst, so
            // a host that plays as fast as data arrives cannot run through it at once.
            repeat(seconds) { at ->
                out.write(second.array())
                if (at >= BURST_SECONDS) Thread.sleep(1000L / PACE)
            }
        }
    }
}
