package com.prirarex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-update against the public downloads page: fetch a small signed manifest, compare the build
 * number to the one installed, and if newer fetch the APK, verify its SHA-256, and hand it to
 * the system installer.
 *
 * Trust model: the manifest is only accepted when its Ed25519 signature verifies against the
 * pinned [MANIFEST_KEY]; the APK is then checked against the SHA-256 in that verified manifest.
 * The user must still confirm the install each time.
 */
object Updates {
    // Signed update envelope.
    private const val MANIFEST = "https://updates.example/downloads/latest-envelope.json"

    // The published Ed25519 public key (raw 32 bytes, base64) for the self-update manifest.
    private const val MANIFEST_KEY = "ONus4Tiv8wPWnh0GIP8WAu3aa/0Qg5JZ3WE93jn1wC8="

    private const val MAX_ENVELOPE_BYTES = 1L * 1024L * 1024L
    private const val MAX_APK_BYTES = 512L * 1024L * 1024L

    /**
     * Redirects are off so a response can never lead to another host and get around artifactURL's
     * origin check. A 3xx is not successful, so it ends as SERVICE_ERROR here and as a failed
     * download.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    data class Available(
        val version: String, val build: Long, val url: String, val sha256: String, val notes: String,
    )

    enum class FailureKind { UNREACHABLE, SERVICE_ERROR, UNVERIFIED, INVALID_FEED, LOCAL_VERSION }

    sealed class CheckResult {
        object UpToDate : CheckResult()
        data class UpdateAvailable(val update: Available) : CheckResult()
        data class Failed(val kind: FailureKind, val detail: String) : CheckResult()
    }

    /** The versionCode this build was packaged as (what the manifest's `build` is compared against). */
    fun installedBuild(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28; older releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /**
     * Network/off-main: fetch + compare. Every outcome, including network failures, is a
     * [CheckResult] so the caller can tell "you're current" apart from "couldn't reach the server".
     * The APK itself comes from a separate [download] call; this only trusts an envelope that
     * verifies against the pinned key.
     */
    fun check(ctx: Context): CheckResult {
        // Any exception while fetching or reading, not only connection errors, is reported as
        // UNREACHABLE.
        val envelope = try {
            http.newCall(Request.Builder().url(MANIFEST).build()).execute().use { r ->
                if (!r.isSuccessful)
                    return failedHttpResponse(r.code)
                val responseBody = r.body ?: return CheckResult.Failed(
                    FailureKind.INVALID_FEED, "server returned an empty response")
                // contentLength() is -1 when the length is unknown, which passes here. readBounded
                // still enforces the cap while reading.
                if (responseBody.contentLength() > MAX_ENVELOPE_BYTES)
                    return CheckResult.Failed(FailureKind.INVALID_FEED,
                        "update response exceeded the safe size limit")
                val bytes = responseBody.byteStream().use { stream -> stream.readBounded(MAX_ENVELOPE_BYTES) }
                    ?: return CheckResult.Failed(FailureKind.INVALID_FEED,
                        "update response was empty or too large")
                String(bytes, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            Log.i("prirarex.update", "check failed: ${e.message}")
            return CheckResult.Failed(FailureKind.UNREACHABLE, "network request failed")
        }

        // ── Signature check: only trust a manifest signed with the pinned key ──
        val verified = verifiedManifest(envelope) ?: run {
            Log.w("prirarex.update", "update envelope signature was invalid")
            return CheckResult.Failed(FailureKind.UNVERIFIED,
                "update response could not be verified")
        }
        val installed = installedBuild(ctx)
        // installedBuild returns 0 when the package info can't be read. Without this check every
        // positive build would look newer.
        if (installed <= 0L)
            return CheckResult.Failed(FailureKind.LOCAL_VERSION,
                "installed app version could not be read")
        return evaluateManifest(verified, installed)
    }

    internal fun failedHttpResponse(status: Int): CheckResult.Failed =
        CheckResult.Failed(FailureKind.SERVICE_ERROR, "server returned $status")

    /**
     * Returns null both when more than limit bytes arrive and when nothing arrives. Exactly limit
     * bytes is accepted.
     */
    private fun InputStream.readBounded(limit: Long): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // A zero-length read adds nothing, so it is skipped instead of being counted.
            if (read == 0) continue
            total += read
            if (total > limit) return null
            output.write(buffer, 0, read)
        }
        return output.toByteArray().takeIf { it.isNotEmpty() }
    }

    /**
     * Verify the detached Ed25519 signature (64 bytes) over the `payload` and return the payload,
     * or null if it didn't verify.
     */
    private fun verifiedManifest(envelope: String): ByteArray? = try {
        val o = JSONObject(envelope)
        // optInt gives 0 for a missing or non-numeric schema, so only an explicit 2 goes on to
        // verification.
        if (o.optInt("schema") != 2) null else {
            val payload = Base64.decode(o.getString("payload"), Base64.DEFAULT)
            val sig = Base64.decode(o.getString("signature"), Base64.DEFAULT)
            // An Ed25519 signature is always 64 bytes, so any other length is rejected before a
            // key is built.
            if (sig.size != 64) null else {
                val spec = EdDSANamedCurveTable.getByName("Ed25519")
                val key = EdDSAPublicKey(EdDSAPublicKeySpec(Base64.decode(MANIFEST_KEY, Base64.DEFAULT), spec))
                val verifier = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
                verifier.initVerify(key)
                verifier.update(payload)
                if (verifier.verify(sig)) payload else null
            }
        }
    } catch (e: Exception) {
        Log.w("prirarex.update", "couldn't verify update envelope: ${e.message}"); null
    }

    /** Pure, deterministic release decision from the verified payload's `android` entry. */
    internal fun evaluateManifest(payload: ByteArray, installed: Long): CheckResult {
        val android = runCatching {
            JSONObject(String(payload, Charsets.UTF_8)).optJSONObject("android")
        }.getOrNull() ?: return CheckResult.Failed(FailureKind.INVALID_FEED,
            "Android update entry was missing or malformed")
        val build = android.optLong("build", 0L)
        val url = android.optString("url")
        val safeUrl = artifactURL(url)
            ?: return CheckResult.Failed(FailureKind.INVALID_FEED, "Android update URL was invalid")
        val sha = android.optString("sha256").lowercase()
        // The hash is lowercased first, so uppercase hex from the feed is accepted. A missing
        // build reads as 0 and is rejected.
        if (build <= 0L || !sha.matches(Regex("^[0-9a-f]{64}$")))
            return CheckResult.Failed(FailureKind.INVALID_FEED,
                "Android update metadata was invalid")
        // An equal build counts as current, so reinstalling the same versionCode is never offered.
        if (build <= installed) return CheckResult.UpToDate
        return CheckResult.UpdateAvailable(Available(
            version = android.optString("version").ifEmpty { "a newer version" },
            build = build, url = safeUrl, sha256 = sha, notes = android.optString("notes"),
        ))
    }

    /** Resolve [raw] against the site and accept only same-origin HTTPS paths under /downloads/. */
    internal fun artifactURL(raw: String): String? = try {
        val base = URI("https://updates.example/")
        // normalize() collapses dot segments before the prefix test, so "/downloads/../x.apk"
        // becomes "/x.apk" and is rejected. Relative values resolve against the base, so "a.apk"
        // becomes "/a.apk" and is rejected too.
        val resolved = base.resolve(raw).normalize()
        val sameExactOrigin =
            resolved.scheme.equals("https", ignoreCase = true) &&
            resolved.host.equals("updates.example", ignoreCase = true) &&
            (resolved.port == -1 || resolved.port == 443) &&
            resolved.userInfo == null
        if (sameExactOrigin && resolved.path.startsWith("/downloads/")) resolved.toString() else null
    } catch (_: Exception) { null }

    /**
     * Download the APK into cache, streaming, and verify it. Returns the file on success, a
     * failure otherwise (network error, or SHA-256 mismatch — in which case the bad file is
     * deleted and we never offer it to the installer). [onProgress] gets 0..100.
     */
    fun download(ctx: Context, up: Available, onProgress: (Int) -> Unit = {}): Result<File> {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Earlier downloads are cleared so the cache holds at most one APK.
        dir.listFiles()?.forEach { it.delete() }
        val apk = File(dir, "priraRex-${up.build}.apk")
        return try {
            http.newCall(Request.Builder().url(up.url).build()).execute().use { r ->
                if (!r.isSuccessful) return Result.failure(Exception("download failed (${r.code})"))
                val body = r.body ?: return Result.failure(Exception("empty download"))
                val total = body.contentLength()
                if (total > MAX_APK_BYTES) return Result.failure(Exception(
                    "the published APK is larger than the safe update limit"))
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var got = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            got += n
                            // This counts bytes as they arrive, so the cap holds even when
                            // Content-Length is absent or understated.
                            if (got > MAX_APK_BYTES) throw IllegalStateException(
                                "the APK exceeded the safe update limit")
                            output.write(buf, 0, n)
                            // Progress is only reported when the length is known. For example, 32
                            // MiB received of 64 MiB gives 50.
                            if (total > 0) onProgress(((got * 100) / total).toInt())
                        }
                        // An empty body throws, and the catch below deletes the file.
                        if (got == 0L) throw IllegalStateException("the update download was empty")
                    }
                }
            }
            val actual = sha256(apk)
            if (!actual.equals(up.sha256, ignoreCase = true)) {
                apk.delete()
                Log.w("prirarex.update", "checksum mismatch: wanted ${up.sha256}, got $actual")
                return Result.failure(Exception("the download didn't match its checksum — not installing it"))
            }
            Result.success(apk)
        } catch (e: Exception) {
            // This removes a partial or oversized file, including after the limit exceptions
            // thrown inside the loop.
            apk.delete()
            Result.failure(e)
        }
    }

    private fun sha256(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = inp.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
        }
        // Produces lowercase hex; the comparison above ignores case anyway.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Can this app install APKs ("install unknown apps" granted)? */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Intent to open the per-app "allow installs" toggle for priraRex. */
    fun installPermissionIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))

    /** Hand the verified APK to the system installer (the user confirms there). */
    fun install(ctx: Context, apk: File): Result<Unit> = launchInstaller {
        // The authority must be one a FileProvider is registered under. Otherwise getUriForFile
        // throws, and launchInstaller returns that as a failure.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
    }

    internal fun launchInstaller(launch: () -> Unit): Result<Unit> = runCatching {
        launch()
    }
}
