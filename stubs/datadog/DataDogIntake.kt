// Stand-in for DataDog's HTTP log intake, which this machine cannot reach: listens on this
// machine's port given as the first argument (10518 if none), takes POST /api/v2/logs with a
// DD-API-KEY header and a JSON body, prints each log on one line with its ddtags, answers 202.
package datadog

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 10518
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/api/v2/logs") { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        val logs = runCatching { Gson().getAdapter(JsonElement::class.java).fromJson(body) }.getOrNull()
        val status = when {
            exchange.requestMethod != "POST" -> 405
            // Any non-blank key passes here, while DataDog's intake answers 403 to a key it does
            // not accept.
            exchange.requestHeaders.getFirst("DD-API-KEY").isNullOrBlank() -> 403
            logs == null || logs.isJsonNull -> 400
            else -> 202
        }
        if (status == 202) {
            val ddTags = exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("ddtags=") }
                ?.let { URLDecoder.decode(it.removePrefix("ddtags="), "UTF-8") }
            (if (logs!!.isJsonArray) logs.asJsonArray.toList() else listOf(logs)).forEach {
                println("ddtags=$ddTags $it")
            }
        }
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }
    server.start()
    println("DataDog intake stand-in listening on http://localhost:$port/api/v2/logs")
}
