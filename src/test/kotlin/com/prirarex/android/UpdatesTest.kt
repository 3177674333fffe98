/*
 * Tests Updates and UpdateActivity under Robolectric. These cover how a manifest payload is judged
 * against the installed build, which artifact URLs are accepted, and how a download is verified
 * and cleaned up. They also cover how install first asks for the install permission and then hands
 * the file to the installer. The download test serves bytes from a JDK HttpServer on loopback, and
 * the install test flips the permission through Robolectric's package manager shadow.
 */
package com.prirarex.android

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Sixty-four hex characters, the shape of a SHA-256 digest, so it passes the format check. The
     * download test expects downloaded bytes checked against it to fail.
     */
    private val sha = "ab".repeat(32)

    /**
     * The default url is a path only; evaluateManifest turns it into a full URL on the
     * updates.example origin, as the expected Available shows.
     */
    private fun manifest(build: Long, url: String = "/downloads/app-$build.apk", sha256: String = sha) =
        """{"android":{"version":"2.0","build":$build,"url":"$url","sha256":"$sha256","notes":"Faster."}}""".toByteArray()

    private fun screen(activity: UpdateActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun status(activity: UpdateActivity) = (screen(activity).getChildAt(1) as TextView).text.toString()

    @Test fun theUpdateScreenShowsTheChecksOutcome() {
        val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // The update server can't be reached here, so the check ends as that failure.
        settle { status(activity) != "Checking for updates…" }
        // With no reachable server, the Failed detail becomes the status text.
        assertEquals("network request failed", status(activity))
        // The button stays GONE unless an update is available.
        assertFalse((screen(activity).getChildAt(2) as Button).isShown)
    }

    @Test fun evaluateManifestDecidesFromTheVerifiedPayload() {
        // Build 5 against installed build 4 counts as newer, while build 4 against 4 gives
        // UpToDate.
        val available = Updates.evaluateManifest(manifest(5), installed = 4) as Updates.CheckResult.UpdateAvailable
        assertEquals(Updates.Available("2.0", 5, "https://updates.example/downloads/app-5.apk", sha, "Faster."),
            available.update)
        assertEquals(Updates.CheckResult.UpToDate, Updates.evaluateManifest(manifest(4), installed = 4))
        fun failure(payload: ByteArray) = (Updates.evaluateManifest(payload, 4) as Updates.CheckResult.Failed).detail
        assertEquals("Android update entry was missing or malformed", failure("{}".toByteArray()))
        assertEquals("Android update URL was invalid", failure(manifest(5, url = "https://evil.example/downloads/a.apk")))
        // "abc" is too short to be a digest, so the metadata is refused.
        assertEquals("Android update metadata was invalid", failure(manifest(5, sha256 = "abc")))
    }

    @Test fun artifactURLKeepsOnlySameOriginDownloads() {
        assertEquals("https://updates.example/downloads/a.apk", Updates.artifactURL("/downloads/a.apk"))
        // The rejected forms are, in order: another host, plain http, an explicit port, user info,
        // a ".." segment, and a relative name without a leading slash.
        for (raw in listOf("https://other.example/downloads/a.apk", "http://updates.example/downloads/a.apk",
            "https://updates.example:8443/downloads/a.apk", "https://u@updates.example/downloads/a.apk",
            "/downloads/../a.apk", "a.apk"))
            assertNull(raw, Updates.artifactURL(raw))
    }

    @Test fun downloadVerifiesTheApkAndDeletesItOnFailure() {
        // toByte wraps, so the 200,000 bytes repeat the values 0 through 255.
        val apk = ByteArray(200_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/downloads/") { ex ->
                val body = if (ex.requestURI.path.endsWith("empty.apk")) ByteArray(0) else apk
                // For HttpServer, -1 means no body, while 0 would mean chunked encoding, so the
                // empty file is sent as -1.
                ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.write(body); ex.close()
            }
            start()
        }
        try {
            // download fetches the url it is given, here plain http on loopback. Origin checking
            // happens in artifactURL, not here.
            val base = "http://127.0.0.1:${server.address.port}/downloads"
            val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            val progress = mutableListOf<Int>()
            val file = Updates.download(ctx, Updates.Available("2.0", 5, "$base/app.apk", digest, "")) { progress += it }
            assertArrayEquals(apk, file.getOrThrow().readBytes())
            // The last progress value reported is 100.
            assertEquals(100, progress.last())
            val updates = File(ctx.cacheDir, "updates")
            // The first case has the wrong digest and the second an empty body. An empty folder
            // after each failure also shows that the build-5 file from the successful download
            // above is gone.
            for (up in listOf(Updates.Available("2.0", 6, "$base/app.apk", sha, ""),
                Updates.Available("2.0", 7, "$base/empty.apk", digest, ""))) {
                assertTrue(Updates.download(ctx, up).isFailure)
                assertEquals(emptyList<String>(), updates.list()!!.toList())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test fun installAsksForThePermissionThenHandsTheApkToTheInstaller() {
        val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // The file sits under cacheDir/updates, which the installer URI below exposes through the
        // com.prirarex.android.updates authority.
        val apk = File(ctx.cacheDir, "updates/priraRex-5.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        activity.install(apk)
        // Robolectric starts with package installs not allowed, so the first install opens the
        // unknown-sources settings for this package.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.prirarex.android", settings.dataString)

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the same call starts an ACTION_VIEW of the content URI with
        // the APK MIME type.
        activity.install(apk)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.prirarex.android.updates/updates/priraRex-5.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
