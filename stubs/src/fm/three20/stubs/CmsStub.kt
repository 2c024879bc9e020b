// A stand-in for the station CMS, which can't be had here. It answers the app's GET routes under
// https://radio.example/api/v1/app/ (stubs/hosts points radio.example at 127.0.0.1) on port 443
// from the JSON files of a data folder: stubs/cms-data, or the folder named by the system property
// cms.data, read on each request.
// config.json is served as it is; every other <route>.json is the "data" of {"ok":true,"data":…}.
package fm.three20.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object CmsStub {
  private const val PREFIX = "/api/v1/app/"
  // JVM-wide marker: each Robolectric sandbox loads this class anew, so a field can't tell.
  private const val RUNNING = "cms.stub.running"

  /**
   * Starts the stand-in once per JVM; later calls (from any sandbox) find it running. Returns its
   * data folder.
   */
  @JvmStatic
  fun start(): File {
    synchronized(System.getProperties()) {
      System.getProperty(RUNNING)?.let { return File(it) }
      val data = dataFolder()
      val server = try {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
      } catch (_: BindException) {
        null // another copy of the stand-in holds the port
      }
      server?.apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        executor = Executors.newFixedThreadPool(4)
        createContext("/") { exchange ->
          try { answer(exchange, dataFolder()) } finally { exchange.close() }
        }
        start()
      }
      System.setProperty(RUNNING, data.path)
      return data
    }
  }

  // The key pair made at build time (target/cms-stub.p12) is both this server's keystore and the
  // test JVM's trust store. SunJSSE must set it up while Robolectric's Conscrypt is out of the
  // provider list, or the server's handshakes fail.
  private fun sslContext(): SSLContext {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
    val conscrypt = Security.getProvider("Conscrypt")
    if (conscrypt != null) Security.removeProvider(conscrypt.name)
    try {
      val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      factory.init(keys, password)
      return SSLContext.getInstance("TLS").apply {
        init(factory.keyManagers, null, null)
        createSSLEngine()
      }
    } finally {
      if (conscrypt != null) Security.insertProviderAt(conscrypt, 1)
    }
  }

  private fun dataFolder() = File(System.getProperty("cms.data", "stubs/cms-data"))

  private fun answer(exchange: HttpExchange, data: File) {
    val path = exchange.requestURI.rawPath
    val parts = path.removePrefix(PREFIX).split("/").map { URLDecoder.decode(it, "UTF-8") }
    val file = File(data, parts[0] + ".json")
    val known = exchange.requestMethod == "GET" && path.startsWith(PREFIX) && parts.size <= 2 &&
      parts[0].matches(Regex("[a-z-]+")) && file.isFile
    val slug = parts.getOrNull(1)
    val body = when {
      !known -> null
      // The app reads the config's sections from the top level.
      parts[0] == "config" -> file.readText().takeIf { slug == null }
      else -> found(JSONTokener(file.readText()).nextValue(), slug, query(exchange)["limit"]?.toIntOrNull())
        ?.let { JSONObject().put("ok", true).put("data", it).toString() }
    }
    if (body != null) send(exchange, 200, body)
    else send(exchange, 404, JSONObject().put("ok", false).put("error", "not found: $path").toString())
  }

  // A list is cut to the limit, or searched by slug for a detail route; an object has no details.
  private fun found(content: Any, slug: String?, limit: Int?): Any? = when {
    content is JSONArray && slug != null ->
      (0 until content.length()).map { content.getJSONObject(it) }.firstOrNull { it.optString("slug") == slug }
    content is JSONArray && limit != null && limit >= 0 ->
      JSONArray().apply { for (i in 0 until minOf(limit, content.length())) put(content.get(i)) }
    slug == null -> content
    else -> null
  }

  private fun query(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
      val (key, value) = it.split("=", limit = 2)
      URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

  private fun send(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }
}
