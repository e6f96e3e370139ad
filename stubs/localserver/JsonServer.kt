// Stand-in for the outside HTTP APIs (the games catalogue, the purchase-validation server): a
// small server on this machine's loopback that answers each path with what it was given.
package localserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class JsonServer : AutoCloseable {
    /** An answer: status code and body, made from the request's query and form parameters. */
    class Answer(val code: Int, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val answers = HashMap<String, (Map<String, String>) -> Answer>()
    val requests = ArrayList<Map<String, String>>()

    init {
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = listOfNotNull(exchange.requestURI.rawQuery, form).flatMap { it.split("&") }
                .filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
            synchronized(requests) { requests.add(params) }
            val answer = answers[exchange.requestURI.path]?.invoke(params) ?: Answer(404, "{}")
            val bytes = answer.body.toByteArray()
            exchange.sendResponseHeaders(answer.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The address of [path] on this server. */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun answer(path: String, answer: (Map<String, String>) -> Answer) {
        answers[path] = answer
    }

    override fun close() = server.stop(0)
}
