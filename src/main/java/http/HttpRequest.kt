/*
 * Wraps HttpURLConnection: fill params, call connect, then read responseCode or openStream;
 * reading either before connect throws, because the connection is lateinit.
 */
package http

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** One HTTP request: a GET, or a form POST when [params] are given. */
class HttpRequest(val url: String) {
    val params = LinkedHashMap<String, String>()
    private lateinit var connection: HttpURLConnection

    fun connect() {
        connection = URL(url).openConnection() as HttpURLConnection
        // An empty params map leaves the default GET, sent with no body.
        if (params.isNotEmpty()) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Keys and values are URL-encoded and joined with &, in insertion order: q = "a b" and
            // n = "1" become q=a+b&n=1.
            val form = params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        connection.connect()
    }

    val responseCode: Int
        get() = connection.responseCode

    /** The response body, or the error body of a failed request. */
    fun openStream(): InputStream = if (responseCode < 400) connection.inputStream else connection.errorStream
}
