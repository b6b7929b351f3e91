/*
 * Stand-in for the servers the code names and this project can't have (the pack CDN, the file
 * CDN, the update server, the report hosts, the data host and Microsoft's token endpoint): one
 * small HTTPS server on 127.0.0.1:443. The build makes its key (target/tls/stub.p12) and a hosts
 * file that maps those names here; the JVM is pointed at both (-Djdk.net.hosts.file,
 * -Djavax.net.ssl.trustStore). A GET is answered from root/<host>/<path>, a Range request with 206
 * and the rest of the file. Every request is recorded (requests: method, host, path, query and
 * any Range), and bytesPerSecond slows the answers down like a slow network. The token endpoint
 * hands out an access token for an authorization code and its code_verifier.
 */
package com.renlalin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(val root: File, keyStore: File = File("target/tls/stub.p12"), password: String = "changeit") {
    /** "GET host/path?query [Range]" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Upper bound of the speed of each answer; 0 sends at full speed. */
    @Volatile
    var bytesPerSecond = 0L

    private val server: HttpsServer

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        // Answers requests side by side, as the real servers do.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val range = ex.requestHeaders.getFirst("Range")
        requests += "${ex.requestMethod} $host$path" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "") + (range?.let { " $it" } ?: "")
        if (ex.requestMethod == "POST" && path == "/consumers/oauth2/v2.0/token") return token(ex)
        val file = File(root, host + path).canonicalFile
        if (!file.path.startsWith(root.canonicalPath + File.separator) || !file.isFile) {
            return send(ex, 404, "not found".toByteArray())
        }
        val from = Regex("bytes=(\\d+)-").find(range.orEmpty())
            ?.groupValues?.get(1)?.toLong()
        if (from != null && from < file.length()) {
            ex.responseHeaders.add("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}")
            ex.sendResponseHeaders(206, file.length() - from)
            FileInputStream(file).use { it.skip(from); copy(it, ex) }
        } else {
            ex.sendResponseHeaders(200, file.length())
            FileInputStream(file).use { copy(it, ex) }
        }
    }

    private fun copy(input: java.io.InputStream, ex: HttpExchange) {
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return
            ex.responseBody.write(buffer, 0, n)
            bytesPerSecond.takeIf { it > 0 }?.let { Thread.sleep(n * 1000L / it) }
        }
    }

    /** An authorization code with a PKCE verifier (43 to 128 characters) gives a token. */
    private fun token(ex: HttpExchange) {
        val form = ex.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val code = form["code"]
        val verifier = form["code_verifier"].orEmpty()
        if (form["grant_type"] != "authorization_code" || code.isNullOrEmpty() || verifier.length !in 43..128 ||
            form["client_id"].isNullOrEmpty()
        ) {
            return send(ex, 400, """{"error":"invalid_grant","error_description":"The code or its verifier is missing."}""".toByteArray())
        }
        val hex = MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).joinToString("") { "%02x".format(it) }
        send(ex, 200, """{"token_type":"Bearer","expires_in":3600,"access_token":"at-$hex","refresh_token":"rt-$hex"}""".toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}
