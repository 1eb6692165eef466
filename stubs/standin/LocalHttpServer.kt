// Stand-in for the outside HTTP servers (not rebuilt): a plain HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver, a free port), serving the bodies put at each path (with `status`) and
// recording the requests and their bodies, so that a setting pointing the app at `url` reaches this
// machine only.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LocalHttpServer : Closeable {
    private val bodies = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    /** Each request as "METHOD /path?query". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Each request's body, in the same order. */
    val requestBodies: MutableList<String> = CopyOnWriteArrayList()

    /** The status served with a body. */
    var status = 200

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                requests.add("${it.requestMethod} ${it.requestURI}")
                requestBodies.add(it.requestBody.readBytes().decodeToString())
                val body = bodies[it.requestURI.path]
                if (body == null) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.responseHeaders.add("Content-Type", body.first)
                    it.sendResponseHeaders(status, body.second.size.toLong())
                    it.responseBody.write(body.second)
                }
            }
        }
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    fun serve(path: String, body: ByteArray, contentType: String = "application/json") {
        bodies[path] = contentType to body
    }

    override fun close() = server.stop(0)
}
