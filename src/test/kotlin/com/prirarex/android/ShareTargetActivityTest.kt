package com.prirarex.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CloudApiStandIn
import stubs.CloudApiStandIn.Computer
import stubs.CloudApiStandIn.Printer

/** Runs the main looper until [done] holds, while the activity's IO work goes on. */
fun settle(done: () -> Boolean) {
    // The 15-second deadline makes a condition that never holds fail with "timed out" rather than
    // hang the test run.
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Idling runs whatever the IO work has posted to the main thread. The short sleep gives
        // the background threads time to progress between passes.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A sharing app's content:// stream: [file]'s bytes, with [size] (null: not told) in its SIZE column. */
class SharedFiles : ContentProvider() {
    var file = File("missing")
    /**
     * A null size puts null in the SIZE column, which mimics a sharing app that doesn't report the
     * length.
     */
    var size: Long? = null
    override fun onCreate() = true
    /**
     * Answers with a single row for whichever columns are asked for, or name and size when none
     * are: SIZE gets size and every other column gets the file name.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { cols ->
            MatrixCursor(cols).apply { addRow(cols.map { if (it == OpenableColumns.SIZE) size else file.name }) }
        }
    /**
     * When shareFile has deleted the file, opening it throws, which models a stream that can't be
     * read.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareTargetActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val api = CloudApiStandIn("token-1").apply {
        computers += Computer("mac-1", "Studio Mac", online = true,
            printers = listOf(Printer("hp", "HP LaserJet"), Printer("brother", "Brother HL", default = true)))
        computers += Computer("pc-2", "Old PC", online = false)
    }
    private lateinit var activity: ShareTargetActivity

    @Before fun signInAndRoute() {
        // Stands in for the sign-in service, which stores the token when the user signs in.
        ctx.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", "token-1").commit()
        // https://share.example goes to the stand-in. The factory can be set once a JVM, while
        // Robolectric loads this class again in each sandbox, so its flag and the port are kept
        // in system properties.
        System.setProperty("standIn.port", api.port.toString())
        if (System.getProperty("standIn.routed") == null) {
            // This URL is created before the factory is installed, so it keeps the JDK's own https
            // handler. Resolving other hosts against it reuses that handler instead of coming back
            // into the factory.
            val jdkHttps = URL("https://localhost/")
            // Returning null for other protocols leaves them to the JDK's default handlers.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host != "share.example") URL(jdkHttps, u.toString()).openConnection()
                        else URL("http", "127.0.0.1", System.getProperty("standIn.port").toInt(), u.file).openConnection()
                }
            }
            // setURLStreamHandlerFactory throws when it is called a second time in the same JVM,
            // so this flag keeps it to one call.
            System.setProperty("standIn.routed", "true")
        }
    }

    /**
     * Each test instance starts its own server on a fresh port, so each one is stopped here.
     */
    @After fun stop() = api.close()

    /**
     * Child 0 of the content view is the activity's root layout. Indices 2, 4, 6, 7 and 8 then
     * assume its order: computers, actions, printers, status and send.
     */
    private fun view(index: Int) = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)
    private val computers get() = view(2) as Spinner
    private val actions get() = view(4) as Spinner
    private val printers get() = view(6) as Spinner
    private val status get() = (view(7) as TextView).text.toString()
    private val send get() = view(8) as Button

    /**
     * A spinner with no adapter yet gives an empty list, which lets settle poll it before the
     * computers load.
     */
    private fun items(spinner: Spinner) = (0 until (spinner.adapter?.count ?: 0)).map { spinner.adapter.getItem(it).toString() }

    private fun share(text: String? = null, stream: Uri? = null): ShareTargetActivity {
        val intent = Intent(ctx, ShareTargetActivity::class.java).setAction(Intent.ACTION_SEND)
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        stream?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
        // setup() takes the activity through create, start and resume. The field keeps it for the
        // view getters.
        activity = Robolectric.buildActivity(ShareTargetActivity::class.java, intent).setup().get()
        return activity
    }

    /** Shares [bytes] as report.pdf through a content:// stream; null bytes is a file that can't be opened. */
    private fun shareFile(bytes: ByteArray?, size: Long? = bytes?.size?.toLong()): ShareTargetActivity {
        // Registers SharedFiles under the "shares" authority, so the content URI below reaches it.
        val provider = Robolectric.setupContentProvider(SharedFiles::class.java, "shares")
        provider.file = File(ctx.filesDir, "report.pdf").apply { if (bytes == null) delete() else writeBytes(bytes) }
        // The reported size defaults to the real length but can be set apart from it, for example
        // 20 MB plus 1 for a 10-byte file.
        provider.size = size
        return share(stream = Uri.parse("content://shares/report.pdf"))
    }

    /**
     * Waiting for the computer list first means the click lands on a loaded screen. By default the
     * wait ends when the button reads Done.
     */
    private fun sendAndWait(done: () -> Boolean = { send.text == "Done" }) {
        settle { items(computers).isNotEmpty() }
        send.performClick()
        settle(done)
    }

    @Test fun withoutSignInSendStaysDisabled() {
        ctx.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().clear().commit()
        share(text = "https://example.org/a")
        assertEquals("Open priraRex and sign in once. After that, your computers show up here.", status)
        assertFalse(send.isEnabled)
        // No token means the activity never contacts the API.
        assertTrue(api.requests.isEmpty())
    }

    @Test fun listsComputersAndMarksAsleepOnes() {
        share(text = "https://example.org/a")
        settle { items(computers).isNotEmpty() }
        // An offline computer is still listed, with " — asleep" appended to its name.
        assertEquals(listOf("Studio Mac", "Old PC — asleep"), items(computers))
        assertEquals(listOf("Open on This Computer", "Copy to Its Clipboard"), items(actions))
    }

    @Test fun opensALinkOnTheComputerThenDoneCloses() {
        share(text = "https://example.org/a")
        sendAndWait()
        val sent = api.deliveries.single()
        assertEquals(listOf("mac-1", "url", "https://example.org/a"), listOf(sent.deviceId, sent.action, sent.url))
        assertEquals("Opened on Studio Mac.", status)
        // The same button, now reading Done, closes the screen.
        send.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun copiesTextToTheComputersClipboard() {
        share(text = "meet at noon")
        // Plain text that is not a link offers only the clipboard action.
        assertEquals(listOf("Copy to Its Clipboard"), items(actions))
        sendAndWait()
        val sent = api.deliveries.single()
        assertEquals(listOf("clipboard", "meet at noon"), listOf(sent.action, sent.text))
        assertEquals("Copied to Studio Mac's clipboard.", status)
    }

    @Test fun sendsAFileInChunksThatArriveWhole() {
        // A cap of 1000 bytes splits the 2500-byte file into 1000, 1000 and 500, which is the
        // three PUT requests checked below.
        api.chunkMaxBytes = 1000
        val bytes = Random(1).nextBytes(2500)
        shareFile(bytes)
        assertEquals(listOf("Send to This Computer", "Print It There"), items(actions))
        sendAndWait()
        val sent = api.deliveries.single()
        assertEquals(listOf("file", "report.pdf"), listOf(sent.action, sent.name))
        assertArrayEquals(bytes, sent.bytes)
        assertEquals(3, api.requests.count { it.startsWith("PUT ") })
        assertEquals("Sent to Studio Mac — it's in Downloads.", status)
    }

    @Test fun printsOnTheChosenPrinter() {
        val bytes = Random(2).nextBytes(300)
        shareFile(bytes)
        settle { items(computers).isNotEmpty() }
        // Choosing "Print It There" (index 1) loads the selected computer's printers.
        actions.setSelection(1)
        settle { items(printers).size == 2 }
        // The default printer is marked with two spaces and "(default)".
        assertEquals(listOf("HP LaserJet", "Brother HL  (default)"), items(printers))
        printers.setSelection(1)
        sendAndWait()
        val sent = api.deliveries.single()
        assertEquals(listOf("print", "brother"), listOf(sent.action, sent.printer))
        assertArrayEquals(bytes, sent.bytes)
        assertEquals("Printing on Studio Mac.", status)
    }

    @Test fun switchingComputerReloadsItsPrinters() {
        api.computers += Computer("lap-3", "Laptop", online = true, printers = listOf(Printer("canon", "Canon TS")))
        shareFile(Random(3).nextBytes(100))
        settle { items(computers).size == 3 }
        actions.setSelection(1)
        settle { items(printers).size == 2 }
        // An asleep computer's printers are unknown, so the first computer's are not kept.
        computers.setSelection(1)
        // Old PC is offline, so its printer list stays empty.
        settle { items(printers).isEmpty() }
        computers.setSelection(2)
        settle { items(printers) == listOf("Canon TS") }
        sendAndWait()
        val sent = api.deliveries.single()
        assertEquals(listOf("lap-3", "print", "canon"), listOf(sent.deviceId, sent.action, sent.printer))
    }

    @Test fun refusesFilesOverTheLimitOrOfUnknownSize() {
        // 20 × 1024 × 1024 + 1 is 20,971,521 bytes, one byte over the limit. The reported size is
        // what gets refused, even though the file holds only 10 bytes.
        shareFile(ByteArray(10), size = 20L * 1024 * 1024 + 1)
        assertEquals("That file is larger than the 20 MB share limit.", status)
        assertEquals(emptyList<String>(), items(actions))
        // A second share in the same test builds a new provider and activity. Here the size is
        // unknown and the file can't be opened.
        shareFile(null, size = null)
        assertEquals("Couldn't determine that file's size.", status)
        assertFalse(send.isEnabled)
    }

    @Test fun nothingShareable() {
        share()
        assertEquals("Nothing shareable came through.", status)
        assertFalse(send.isEnabled)
    }

    @Test fun noComputersOnTheAccount() {
        api.computers.clear()
        share(text = "hello")
        settle { status == "No computers on this account yet." }
        assertFalse(send.isEnabled)
    }

    @Test fun anErrorReplyIsShownAndSendComesBack() {
        share(text = "https://example.org/a")
        settle { items(computers).isNotEmpty() }
        api.computers.removeIf { it.deviceId == "mac-1" }
        sendAndWait { status == "Unknown computer." }
        assertTrue(send.isEnabled)
        assertEquals("Send", send.text)
        assertTrue(api.deliveries.isEmpty())
    }

    @Test fun aChunkWithNoReplyIsRecoveredFromTheServersOffset() {
        api.chunkMaxBytes = 1000
        // The first chunk is stored but gets no reply. The client then asks for the offset once,
        // gets 1000, and sends the other two chunks, so three PUT requests in all.
        api.dropChunkReplies = 1
        val bytes = Random(3).nextBytes(2500)
        shareFile(bytes)
        sendAndWait()
        assertArrayEquals(bytes, api.deliveries.single().bytes)
        assertEquals(1, api.requests.count { it.startsWith("GET /api/share-upload/") })
        assertEquals(3, api.requests.count { it.startsWith("PUT ") })
    }

    @Test fun aFailedUploadResumesFromWhatTheServerHolds() {
        api.chunkMaxBytes = 1000
        api.dropChunkReplies = 4
        val bytes = Random(4).nextBytes(5500)
        shareFile(bytes)
        sendAndWait { status == "The upload connection kept failing." }
        assertTrue(send.isEnabled)
        assertTrue(api.deliveries.isEmpty())
        api.requests.clear()
        send.performClick()
        settle { send.text == "Done" }
        assertArrayEquals(bytes, api.deliveries.single().bytes)
        assertEquals(2, api.requests.count { it.startsWith("PUT ") })
    }
}
