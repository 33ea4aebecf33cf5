// Stand-in for the weather service (wttr.in), which can't be reached here: an HTTP server on
// 127.0.0.1 that answers the request LocalInfo.getBriefWeather sends, GET /{lat},{lon}?format=j1,
// with the current conditions it was given for that place, and 404 for a place it doesn't know.
package com.newland.nlsdevinfo.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class WeatherServer : AutoCloseable {
    private val conditions = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val place = exchange.requestURI.path.removePrefix("/")
            val current = conditions[place]
            val body = current?.let {
                JSONObject().put("current_condition", JSONArray().put(it)).toString().toByteArray()
            }
            val ok = exchange.requestMethod == "GET" && exchange.requestURI.query == "format=j1" && body != null
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) body!!.size.toLong() else -1)
            if (ok) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        start()
    }

    /** The address to give LocalInfo.weatherBaseUrl. */
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** The current conditions at a place, as the service reports them. */
    fun report(latitude: Double, longitude: Double, tempC: String, description: String) {
        // The key must match the request path exactly, as in 24.479834,118.089425, and only temp_C
        // and weatherDesc are sent, far fewer fields than wttr.in's j1 answer carries.
        conditions["$latitude,$longitude"] = JSONObject()
            .put("temp_C", tempC)
            .put("weatherDesc", JSONArray().put(JSONObject().put("value", description)))
    }

    override fun close() = server.stop(0)
}
