// Stand-in for the cloud API at https://share.example, which commands the user's computers and
// can't be had here. Tests start it in-process on 127.0.0.1 and an ephemeral port. It keeps the
// bookkeeping the share screen relies on, written from that screen's calls: one account's token,
// its computers and their printers, uploads in progress, and what each computer was sent.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CloudApiStandIn(private val token: String) : AutoCloseable {

    class Printer(val name: String, val description: String, val default: Boolean = false)

    class Computer(
        val deviceId: String, val name: String, val online: Boolean,
        val printers: List<Printer> = emptyList(),
    )

    /** What a computer was sent: the share's fields, and a file's bytes. */
    class Delivery(
        val deviceId: String, val action: String, val name: String, val url: String,
        val text: String, val printer: String, val bytes: ByteArray?,
    )

    private class Upload(val id: String, val start: JSONObject) {
        val held = ByteArrayOutputStream()
    }

    val computers = CopyOnWriteArrayList<Computer>()
    val deliveries = CopyOnWriteArrayList<Delivery>()
    /** "METHOD path" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The largest chunk an upload may send; small values make small files take several chunks. */
    @Volatile var chunkMaxBytes = 1024 * 1024

    /** How many of the next chunks are stored but get no reply, as when the connection drops. */
    @Volatile var dropChunkReplies = 0

    private val uploads = HashMap<String, Upload>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        requests += "$method $path"
        if (ex.requestHeaders.getFirst("authorization") != "Bearer $token")
            return reply(ex, 401, error("Sign in again."))
        val body = ex.requestBody.readBytes()
        val json = { JSONObject(String(body, Charsets.UTF_8)) }
        try {
            when {
                method == "GET" && path == "/api/machines" -> reply(ex, 200, JSONObject().put("machines",
                    JSONArray(computers.map {
                        JSONObject().put("deviceId", it.deviceId).put("name", it.name).put("online", it.online)
                    })))
                method == "POST" && path == "/api/fleet/printers" -> printers(ex, json())
                method == "POST" && path == "/api/share" -> share(ex, json())
                method == "POST" && path == "/api/share-upload/start" -> start(ex, json())
                path.startsWith("/api/share-upload/") -> {
                    val rest = path.removePrefix("/api/share-upload/")
                    val upload = uploads[rest.removeSuffix("/finish")]
                        ?: return reply(ex, 404, error("No such upload."))
                    when {
                        method == "PUT" && rest == upload.id -> chunk(ex, upload, body)
                        method == "GET" && rest == upload.id -> reply(ex, 200, JSONObject().put("offset", upload.held.size()))
                        method == "POST" && rest == "${upload.id}/finish" -> finish(ex, upload)
                        else -> reply(ex, 404, error("Not found."))
                    }
                }
                else -> reply(ex, 404, error("Not found."))
            }
        } catch (e: org.json.JSONException) {
            reply(ex, 400, error("Malformed request."))
        }
    }

    private fun computer(deviceId: String) = computers.firstOrNull { it.deviceId == deviceId }

    private fun printers(ex: HttpExchange, req: JSONObject) {
        val computer = computer(req.optString("deviceId")) ?: return reply(ex, 404, error("Unknown computer."))
        reply(ex, 200, JSONObject().put("printers", JSONArray(computer.printers.map {
            JSONObject().put("name", it.name).put("description", it.description).put("default", it.default)
        })))
    }

    private fun share(ex: HttpExchange, req: JSONObject) {
        val computer = computer(req.optString("deviceId")) ?: return reply(ex, 404, error("Unknown computer."))
        val action = req.optString("action")
        if (action != "url" && action != "clipboard") return reply(ex, 400, error("Unknown action."))
        deliveries += Delivery(computer.deviceId, action, req.optString("name"), req.optString("url"),
            req.optString("text"), "", null)
        reply(ex, 200, JSONObject().put("ok", true))
    }

    private fun start(ex: HttpExchange, req: JSONObject) {
        computer(req.optString("deviceId")) ?: return reply(ex, 404, error("Unknown computer."))
        val action = req.optString("action")
        if (action != "file" && action != "print") return reply(ex, 400, error("Unknown action."))
        if (req.optLong("size") <= 0) return reply(ex, 400, error("Empty upload."))
        val clientId = req.optString("clientUploadId")
        val upload = uploads.values.firstOrNull { it.start.optString("clientUploadId") == clientId }
            ?: Upload(UUID.randomUUID().toString().replace("-", ""), req).also { uploads[it.id] = it }
        reply(ex, 200, JSONObject().put("uploadId", upload.id).put("chunkMaxBytes", chunkMaxBytes)
            .put("offset", upload.held.size()))
    }

    private fun chunk(ex: HttpExchange, upload: Upload, body: ByteArray) {
        val size = upload.start.getLong("size")
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(ex.requestHeaders.getFirst("content-range").orEmpty())
        val (first, last, total) = range?.destructured?.toList()?.map { it.toLong() } ?: listOf(-1L, -1L, -1L)
        val held = upload.held.size().toLong()
        if (first != held || last - first + 1 != body.size.toLong() || total != size || last >= size ||
            body.size > chunkMaxBytes)
            return reply(ex, 409, error("That chunk doesn't follow what is held.").put("offset", held))
        upload.held.write(body)
        if (dropChunkReplies > 0) {
            dropChunkReplies--
            return  // the exchange closes with no reply
        }
        reply(ex, 200, JSONObject().put("offset", upload.held.size()))
    }

    private fun finish(ex: HttpExchange, upload: Upload) {
        val bytes = upload.held.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (bytes.size.toLong() != upload.start.getLong("size") || sha != upload.start.optString("sha256"))
            return reply(ex, 409, error("The upload doesn't match what was started."))
        uploads.remove(upload.id)
        val s = upload.start
        deliveries += Delivery(s.getString("deviceId"), s.getString("action"), s.optString("name"), "", "",
            s.optString("printer"), bytes)
        reply(ex, 200, JSONObject().put("ok", true))
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
