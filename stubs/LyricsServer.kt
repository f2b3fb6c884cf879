// Stand-in for the LRCLIB lyrics web service, which can't be reached here.
package com.dalrevio.gatavasemusicplayer

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

/**
 * An HTTP server on 127.0.0.1 that answers GET /api/get?track_name=…&artist_name=… from a folder
 * of "Artist - Title.lrc" files, as the service does, and 404 for a song it doesn't have.
 */
object LyricsServer {
    fun start(dir: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/get") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val file = File(dir, "${query["artist_name"]} - ${query["track_name"]}.lrc")
            if (file.isFile) {
                // Only syncedLyrics is returned here, whereas LRCLIB's record also has fields such
                // as plainLyrics, trackName and artistName.
                val body = JSONObject().put("syncedLyrics", file.readText()).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }
}
