/*
 * Handles an incoming share: readIntent sorts the intent's stream or text into a payload field and
 * builds the action list, then onCreate loads the user's machines once a token exists and an
 * action is offered. Spinner listeners fetch printers only while the print action is chosen.
 * send() builds one JSON body from the selected machine, action and payload. A file goes through
 * upload(), which hashes the whole stream, opens a server session, PUTs chunks with content-range
 * headers and then finishes; every other action is a single POST. Network work runs on the IO
 * dispatcher, and the results come back to the main thread to update the views.
 */
package com.prirarex.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Share-to-computer. Android's share sheet hands us whatever the user was
// looking at — a link, text, or a file — and this routes it to one of the
// user's machines through the cloud API. Files up to 20 MB are uploaded in
// chunks; bigger ones are refused.
class ShareTargetActivity : Activity() {

    /**
     * The Main dispatcher lets coroutine bodies touch views directly. SupervisorJob keeps one
     * failed launch from cancelling the others, and onDestroy cancels them all.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var machineSpinner: Spinner
    private lateinit var actionSpinner: Spinner
    private lateinit var printerSpinner: Spinner
    private lateinit var sendBtn: Button
    private lateinit var status: TextView

    /**
     * Parallel to the machine spinner's items: spinner position i is machines index i, which
     * selected() relies on.
     */
    private var machines = JSONArray()
    /**
     * Parallel to the printer spinner's items, except when the spinner shows its placeholder while
     * this array is empty.
     */
    private var printers = JSONArray()

    /**
     * Set only for a file between 1 byte and 20 MB. readIntent fills at most one of payloadUri,
     * payloadLink and payloadText.
     */
    private var payloadUri: Uri? = null
    private var payloadSize = 0L
    private var payloadText = ""
    private var payloadLink = ""
    private var payloadName = "shared"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        readIntent()
        if (Auth.token(this).isNullOrEmpty()) {
            status.text = "Open priraRex and sign in once. After that, your computers show up here."
            sendBtn.isEnabled = false
            return
        }
        // A refused share keeps its message; there is nothing to send.
        if (actionKeys.isEmpty()) return
        scope.launch { loadMachines() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildUi(): ViewGroup {
        // 16 dp converted to pixels; at density 2.0, pad is 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(0xFF0B0E14.toInt())
        }
        root.addView(TextView(this).apply {
            text = "Send to a Computer"
            setTextColor(0xFFE6EDF3.toInt()); textSize = 19f
        })
        root.addView(label(pad, "Computer"))
        machineSpinner = Spinner(this); root.addView(machineSpinner)
        root.addView(label(pad, "Do"))
        actionSpinner = Spinner(this); root.addView(actionSpinner)
        root.addView(label(pad, "Printer"))
        printerSpinner = Spinner(this).apply { visibility = View.GONE }
        root.addView(printerSpinner)
        status = TextView(this).apply {
            setTextColor(0xFF8B949E.toInt()); textSize = 13f
            setPadding(0, pad, 0, pad)
        }
        root.addView(status)
        sendBtn = Button(this).apply {
            text = "Send"
            // Each tap launches a new send. send disables the button before its first suspension
            // point.
            setOnClickListener { scope.launch { send() } }
        }
        root.addView(sendBtn)
        return root
    }

    private fun readIntent() {
        // EXTRA_STREAM is checked first, so a share carrying both a stream and text is handled as
        // a file.
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        when {
            uri != null -> {
                payloadName = displayName(uri)
                payloadSize = contentSize(uri)
                // The range is 1 to 20,971,520 bytes inclusive. An unknown size (-1 from
                // contentSize) or 0 is refused, so sha256 and the chunk loop always have a known
                // positive size to check against.
                if (payloadSize in 1..(20L * 1024 * 1024)) {
                    payloadUri = uri
                } else {
                    status.text = if (payloadSize > 20L * 1024 * 1024)
                        "That file is larger than the 20 MB share limit."
                    else
                        "Couldn't determine that file's size."
                }
            }
            // The scheme test runs before trim, so text with leading whitespace before http is
            // treated as plain text.
            text.startsWith("http://") || text.startsWith("https://") -> {
                payloadLink = text.trim(); payloadName = payloadLink
            }
            text.isNotEmpty() -> { payloadText = text; payloadName = "text" }
        }

        // Pairs of wire key and label. Their order fixes the spinner positions, so actionKeys and
        // the adapter must come from this same list.
        val labels = when {
            payloadUri != null ->
                listOf("file" to "Send to This Computer", "print" to "Print It There")
            payloadLink.isNotEmpty() ->
                listOf("url" to "Open on This Computer", "clipboard" to "Copy to Its Clipboard")
            payloadText.isNotEmpty() ->
                listOf("clipboard" to "Copy to Its Clipboard")
            else -> emptyList()
        }
        // onCreate reads actionKeys to decide whether to load machines, so readIntent must run
        // before that check.
        actionKeys = labels.map { it.first }
        actionSpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, labels.map { it.second })
        actionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // getOrNull covers a position with no entry, such as -1.
                val needsPrinter = actionKeys.getOrNull(pos) == "print"
                printerSpinner.visibility = if (needsPrinter) View.VISIBLE else View.GONE
                // Each selection of print starts a fresh load; loadPrinters drops replies that
                // arrive for a machine no longer selected.
                if (needsPrinter) scope.launch { loadPrinters() }
            }
            override fun onNothingSelected(p: AdapterView<*>?) { }
        }
        if (labels.isEmpty()) {
            // A refused file keeps the reason readIntent gave.
            status.text = status.text.ifEmpty { "Nothing shareable came through." }
            sendBtn.isEnabled = false
        }
    }

    /**
     * Wire keys parallel to the action spinner's items. They stay empty when nothing shareable
     * arrived.
     */
    private var actionKeys: List<String> = emptyList()

    private fun displayName(uri: Uri): String {
        // Uses the provider's DISPLAY_NAME column. It falls back to the URI's last path segment,
        // then to "shared", when the query returns null, the column is missing or the cursor is
        // empty.
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (i >= 0 && c.moveToFirst()) return c.getString(i) ?: "shared"
        }
        return uri.lastPathSegment ?: "shared"
    }

    private suspend fun loadMachines() {
        status.text = "Finding your computers…"
        // get returns null with no token, on any exception, or when a reply has no body; each of
        // these is shown as an empty list.
        val data = withContext(Dispatchers.IO) { get("/api/machines") }
        machines = data?.optJSONArray("machines") ?: JSONArray()
        if (machines.length() == 0) {
            status.text = "No computers on this account yet."
            sendBtn.isEnabled = false
            return
        }
        val names = (0 until machines.length()).map {
            val m = machines.getJSONObject(it)
            // Offline machines stay selectable but are labelled. loadPrinters skips them, while
            // send still posts to them.
            if (m.optBoolean("online")) m.optString("name") else "${m.optString("name")} — asleep"
        }
        machineSpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, names)
        // Another computer has other printers, so a chosen print reloads them.
        machineSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (actionKeys.getOrNull(actionSpinner.selectedItemPosition) == "print") scope.launch { loadPrinters() }
            }
            override fun onNothingSelected(p: AdapterView<*>?) { }
        }
        // Clears the "Finding" message once the spinner is filled.
        status.text = ""
    }

    private suspend fun loadPrinters() {
        val m = selected() ?: return
        // An offline machine gets an empty printer list, so send adds no printer field for it.
        if (!m.optBoolean("online")) { printers = JSONArray(); printerSpinner.adapter = null; return }
        val data = withContext(Dispatchers.IO) {
            post("/api/fleet/printers", JSONObject().put("deviceId", m.optString("deviceId")))
        }
        // A reply that lands after another computer was chosen is not that computer's.
        if (selected() !== m) return
        printers = data?.optJSONArray("printers") ?: JSONArray()
        val names = (0 until printers.length()).map {
            val p = printers.getJSONObject(it)
            (p.optString("description").ifEmpty { p.optString("name") }) +
                if (p.optBoolean("default")) "  (default)" else ""
        }
        // With no printers, a placeholder item is shown. Because printers has length 0, send's
        // range check keeps the placeholder from being sent as a printer name.
        printerSpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item,
            names.ifEmpty { listOf("No printers on that computer") })
    }

    private fun selected(): JSONObject? {
        val i = machineSpinner.selectedItemPosition
        // Returns null when nothing is selected (position -1) or before machines have loaded.
        return if (i in 0 until machines.length()) machines.getJSONObject(i) else null
    }

    // ─── Send ────────────────────────────────────────────────────────────

    private suspend fun send() {
        // Returns silently when nothing is selected, so the button stays enabled.
        val m = selected() ?: return
        val action = actionKeys.getOrNull(actionSpinner.selectedItemPosition) ?: return
        sendBtn.isEnabled = false
        status.text = "Sending…"

        // url and text are always present and are empty strings for a file share. A new
        // idempotency key is generated on every call to send.
        val body = JSONObject()
            .put("deviceId", m.optString("deviceId"))
            .put("action", action)
            .put("name", payloadName)
            .put("url", payloadLink)
            .put("text", payloadText)
            .put("idempotencyKey", "android:share:${UUID.randomUUID()}")
            .apply {
                if (action == "print") {
                    val i = printerSpinner.selectedItemPosition
                    // No printer field is added when the list is empty or the position is outside
                    // it.
                    if (i in 0 until printers.length()) put("printer", printers.getJSONObject(i).optString("name"))
                }
            }

        val resp = withContext(Dispatchers.IO) {
            val uri = payloadUri
            when {
                // A link or text share never sets payloadUri, so it always goes to the plain POST;
                // a file share offers only file and print.
                uri != null && (action == "file" || action == "print") ->
                    upload(uri, payloadSize, body)
                else ->
                    post("/api/share", body)
            }
        }

        // An error field in any reply, including a 2xx reply, counts as failure. optString yields
        // "" when the field is absent.
        val error = resp?.optString("error").orEmpty()
        if (resp == null || error.isNotEmpty()) {
            status.text = error.ifEmpty { "That didn't go through." }
            // Re-enabled so the user can retry, which sends a fresh idempotency key.
            sendBtn.isEnabled = true
        } else {
            status.text = resp.optString("info").ifEmpty {
                when (action) {
                    "file" -> "Sent to ${m.optString("name")} — it's in Downloads."
                    "print" -> "Printing on ${m.optString("name")}."
                    "url" -> "Opened on ${m.optString("name")}."
                    else -> "Copied to ${m.optString("name")}'s clipboard."
                }
            }
            // After success the button becomes a close button, and the send listener is replaced.
            sendBtn.text = "Done"
            sendBtn.isEnabled = true
            sendBtn.setOnClickListener { finish() }
        }
    }

    // ─── Net ─────────────────────────────────────────────────────────────

    private fun get(path: String): JSONObject? = call(path, "GET", null)
    private fun post(path: String, body: JSONObject): JSONObject? = call(path, "POST", body)

    // The shared file never has to exist whole in this phone's RAM: it is sent
    // in chunks, and after a failed chunk the upload resumes from the offset
    // the server reports.
    private fun upload(uri: Uri, size: Long, body: JSONObject): JSONObject? {
        // The whole file is read once to hash it before anything is uploaded. A byte count other
        // than size gives null and stops the upload here.
        val digest = sha256(uri, size)
            ?: return JSONObject().put("error", "The shared file changed before it could be sent.")
        // The size, digest and a deterministic clientUploadId let the server recognise a repeat of
        // the same file sent to the same target.
        val start = JSONObject()
            .put("deviceId", body.optString("deviceId"))
            .put("action", body.optString("action"))
            .put("name", body.optString("name"))
            .put("size", size)
            .put("sha256", digest)
            .put("clientUploadId", logicalUploadId(body, size, digest))
            .put("printer", body.optString("printer"))
        val started = post("/api/share-upload/start", start) ?: return null
        if (started.has("error")) return started
        val id = started.optString("uploadId")
        // The id goes into URL paths, so only 12 to 100 characters drawn from letters, digits,
        // underscore and hyphen are accepted.
        if (!id.matches(Regex("[A-Za-z0-9_-]{12,100}"))) return null
        val serverLimit = started.optInt("chunkMaxBytes", 1024 * 1024)
        // Chunks never exceed 1 MiB. A server limit of 4,194,304 gives 1,048,576, a limit of
        // 262,144 stays 262,144, and a limit of 0 or below aborts. A missing chunkMaxBytes field
        // defaults to 1 MiB.
        val chunkTarget = serverLimit.coerceAtMost(1024 * 1024).takeIf { it > 0 }
            ?: return null
        // The server may report a non-zero starting offset, and the stream is skipped to that
        // point before the first chunk.
        var offset = started.optLong("offset", 0)
        var stream = openAt(uri, offset) ?: return null
        var consecutiveFailures = 0
        try {
            while (offset < size) {
                // With size 2,500,000 and a 1 MiB target, the chunks are 1,048,576, 1,048,576 and
                // then 402,848 bytes.
                val wanted = minOf(chunkTarget.toLong(), size - offset).toInt()
                val chunk = readUpTo(stream, wanted)
                // An empty read before offset reaches size means the stream ended early.
                if (chunk.isEmpty()) return JSONObject().put("error", "The shared file changed while sending.")
                val progress = putChunk(id, offset, size, chunk)
                val confirmed = progress?.optLong("offset", -1) ?: -1
                // A chunk counts only when the server echoes offset + chunk.size. A null reply, an
                // error field or any other offset starts recovery.
                if (progress == null || progress.has("error") || confirmed != offset + chunk.size) {
                    consecutiveFailures++
                    if (consecutiveFailures > 3) return progress ?: JSONObject().put("error", "The upload connection kept failing.")
                    // Asks the server where it actually stands and reopens the stream there, which
                    // may move the offset backward or forward.
                    val current = get("/api/share-upload/$id")
                    val recover = current?.optLong("offset", -1) ?: -1
                    // A failed status call yields -1 and also lands here, returning the chunk
                    // reply, which may be null.
                    if (recover !in 0..size) return progress
                    // The old stream is closed before it is replaced; the finally block closes
                    // only the stream current at exit.
                    stream.close()
                    stream = openAt(uri, recover) ?: return null
                    offset = recover
                    continue
                }
                offset = confirmed
                consecutiveFailures = 0
            }
        } finally {
            stream.close()
        }
        // Sent with an empty body once every byte has been confirmed.
        return post("/api/share-upload/$id/finish", JSONObject())
    }

    /**
     * Returns a lowercase hex SHA-256, or null when the provider can't open the URI, an exception
     * is thrown, or the byte count differs from expected. Reading stops as soon as more than
     * expected bytes have arrived.
     */
    private fun sha256(uri: Uri, expected: Long): String? {
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            val total = contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(1024 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-length read is simply retried.
                    if (read == 0) continue
                    total += read
                    if (total > expected) return null
                    digest.update(buffer, 0, read)
                }
                total
            } ?: return@runCatching null
            if (total != expected) return@runCatching null
            // "%02x" for each of the 32 bytes gives 64 hex characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        }.getOrNull()
    }

    private fun logicalUploadId(body: JSONObject, size: Long, digest: String): String {
        // The fields are joined with NUL separators so neighbouring fields can't run together:
        // name "ab" with printer "c" differs from "a" with "bc". The result is hashed to 64 hex
        // characters with an "android:" prefix.
        val identity = listOf(
            "android-v1",
            body.optString("deviceId"),
            body.optString("action"),
            body.optString("name"),
            body.optString("printer"),
            size.toString(),
            digest,
        ).joinToString("\u0000")
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
        return "android:" + hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * skip may move fewer bytes than asked, or none at all. When it moves none, one read() either
     * advances a byte or finds the end of the stream, in which case the file is shorter than
     * offset and null is returned.
     */
    private fun openAt(uri: Uri, offset: Long): InputStream? {
        val input = runCatching { contentResolver.openInputStream(uri) }.getOrNull() ?: return null
        var remaining = offset
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
                continue
            }
            if (input.read() < 0) {
                input.close()
                return null
            }
            remaining--
        }
        return input
    }

    /**
     * Fills up to wanted bytes across short reads. It returns a shorter copy only when the stream
     * ends first, so an empty array means end of stream.
     */
    private fun readUpTo(input: InputStream, wanted: Int): ByteArray {
        val output = ByteArray(wanted)
        var used = 0
        while (used < wanted) {
            val read = input.read(output, used, wanted - used)
            if (read < 0) break
            if (read != 0) used += read
        }
        return if (used == wanted) output else output.copyOf(used)
    }

    private fun putChunk(id: String, offset: Long, size: Long, chunk: ByteArray): JSONObject? {
        val token = Auth.token(this) ?: return null
        return try {
            // The content-range end is inclusive: offset 0 with 1,048,576 bytes gives "bytes
            // 0-1048575/size".
            val end = offset + chunk.size - 1
            val connection = (URL("https://share.example/api/share-upload/$id")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 60_000
                // Declares the exact body length up front, so the connection streams the chunk
                // instead of buffering it.
                setFixedLengthStreamingMode(chunk.size)
                setRequestProperty("authorization", "Bearer $token")
                setRequestProperty("content-type", "application/octet-stream")
                setRequestProperty("content-range", "bytes $offset-$end/$size")
            }
            connection.outputStream.use { it.write(chunk) }
            val code = connection.responseCode
            // Error bodies are parsed too, so the server's error field reaches the caller. A body
            // that is not JSON throws and becomes null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.let { JSONObject(it.bufferedReader().use { r -> r.readText() }) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries OpenableColumns.SIZE first. If that is null or absent, it uses the file descriptor's
     * length, which is -1 when unknown. Any failure gives -1, which readIntent refuses.
     */
    private fun contentSize(uri: Uri): Long {
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0)
        }
        return runCatching {
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
    }

    private fun call(path: String, method: String, body: JSONObject?): JSONObject? {
        // A missing token yields null, which callers treat as a failed call.
        val tok = Auth.token(this) ?: return null
        return try {
            val c = URL("https://share.example$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("authorization", "Bearer $tok")
            c.connectTimeout = 20_000
            c.readTimeout = 120_000
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("content-type", "application/json")
                // Kotlin's toByteArray encodes as UTF-8 by default.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            stream?.let { JSONObject(it.bufferedReader().use { r -> r.readText() }) }
        } catch (_: Exception) {
            null
        }
    }

    private fun label(pad: Int, text: String) = TextView(this).apply {
        this.text = text
        setTextColor(0xFF8B949E.toInt()); textSize = 12f
        // Half a pad above each label and an eighth below keep it close to the spinner that
        // follows.
        setPadding(0, pad / 2, 0, pad / 8)
    }
}
