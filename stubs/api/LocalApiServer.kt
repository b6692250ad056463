/*
 * Local stand-in for the platform's HTTP API (not part of the app): a small HTTP server on the
 * JDK's com.sun.net.httpserver, started by the launcher and by the tests. It computes its answers
 * from the plain JSON data files in stubs/api/data/ and from the request:
 *   GET /apps?updateTime=T                 the catalogue's apps whose updateTime > T
 *   GET /apps/{id}/update?updateTime=T     {"response": {"update": content time > T, "android_version_code": ..}}
 *   GET /apps/{id}/content?updateTime=T    the app's content items whose updateTime > T (all for 0)
 *   GET /files/{name}                      the files that downloads fetch (stubs/api/data/files/)
 * The app reaches it through the system property "app360.api.url" (see ApiSettings).
 */
package api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class LocalApiServer(private val dataDir: File, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            }
        }
    }

    fun start(): LocalApiServer {
        server.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = queryParameters(exchange.requestURI.rawQuery)
        val since = query["updateTime"]?.toLongOrNull() ?: 0L
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server.address.port}")
        when {
            path.size == 1 && path[0] == "apps" -> sendJson(exchange, catalogue(since, base))
            path.size == 3 && path[0] == "apps" && path[2] == "update" -> {
                val content = readContent(path[1]) ?: return send(exchange, 404, "text/plain", ByteArray(0))
                val response = JSONObject()
                    .put("update", contentTime(content) > since)
                    .put("android_version_code", readJson("apps.json").optLong("android_version_code"))
                sendJson(exchange, JSONObject().put("response", response))
            }
            path.size == 3 && path[0] == "apps" && path[2] == "content" -> {
                val content = readContent(path[1]) ?: return send(exchange, 404, "text/plain", ByteArray(0))
                sendJson(exchange, changedContent(content, since, base))
            }
            path.size == 2 && path[0] == "files" -> {
                val file = File(File(dataDir, "files"), path[1])
                if (!file.isFile) return send(exchange, 404, "text/plain", ByteArray(0))
                send(exchange, 200, contentType(file.name), file.readBytes())
            }
            else -> send(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    /**
     * Apps changed since the time, each with the URL of its content.
     */
    private fun catalogue(since: Long, base: String): JSONObject {
        val apps = readJson("apps.json").getJSONArray("apps")
        val changed = JSONArray()
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            if (app.optLong("updateTime") <= since) continue
            app.put("urls", JSONArray().put("$base/apps/${app.getLong("id")}/content"))
            changed.put(withBase(app, base))
        }
        return JSONObject().put("apps", changed)
    }

    /**
     * The latest updateTime among the app's content items.
     */
    private fun contentTime(content: JSONObject): Long {
        var time = 0L
        for (key in content.keys()) {
            when (val value = content.get(key)) {
                is JSONObject -> time = maxOf(time, value.optLong("updateTime"))
                is JSONArray -> for (i in 0 until value.length()) {
                    time = maxOf(time, value.getJSONObject(i).optLong("updateTime"))
                }
            }
        }
        return time
    }

    /**
     * Every list keeps the items whose updateTime is after the time; the single objects are kept
     * when changed. "time" is the content time.
     */
    private fun changedContent(content: JSONObject, since: Long, base: String): JSONObject {
        val answer = JSONObject().put("time", contentTime(content))
        for (key in content.keys()) {
            when (val value = content.get(key)) {
                is JSONObject -> if (value.optLong("updateTime") > since) answer.put(key, withBase(value, base))
                is JSONArray -> {
                    val changed = JSONArray()
                    for (i in 0 until value.length()) {
                        val item = value.getJSONObject(i)
                        if (item.optLong("updateTime") > since) changed.put(withBase(item, base))
                    }
                    answer.put(key, changed)
                }
            }
        }
        return answer
    }

    /**
     * The data names served files as "/files/<name>": they become full URLs on this server.
     */
    private fun withBase(item: JSONObject, base: String): JSONObject {
        for (key in item.keys()) {
            when (val value = item.get(key)) {
                is String -> if (value.startsWith("/files/")) item.put(key, base + value)
                is JSONObject -> withBase(value, base)
                is JSONArray -> for (i in 0 until value.length()) {
                    value.optJSONObject(i)?.let { withBase(it, base) }
                }
            }
        }
        return item
    }

    private fun readContent(id: String): JSONObject? {
        val file = File(File(dataDir, "content"), "$id.json")
        return if (id.toLongOrNull() != null && file.isFile) JSONObject(file.readText()) else null
    }

    private fun readJson(name: String) = JSONObject(File(dataDir, name).readText())

    private fun queryParameters(rawQuery: String?): Map<String, String> =
        (rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun contentType(name: String) = when (name.substringAfterLast('.')) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "json" -> "application/json"
        else -> "application/octet-stream"
    }

    private fun sendJson(exchange: HttpExchange, json: JSONObject) =
        send(exchange, 200, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/**
 * Runs the stand-in alone: LocalApiServer [port] [data dir] (see the README).
 */
fun main(args: Array<String>) {
    val server = LocalApiServer(File(args.getOrElse(1) { "stubs/api/data" }), args.getOrElse(0) { "8360" }.toInt()).start()
    println("API stand-in on ${server.url}")
}
