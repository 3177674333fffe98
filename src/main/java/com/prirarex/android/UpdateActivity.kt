/*
 * Builds its screen in code, with a title, a status line and a hidden button, then launches the
 * update check as soon as the activity is created. Network and file work runs on the IO dispatcher
 * inside coroutines of a main-thread scope, so the UI is updated directly once each call returns.
 * One button moves through the steps: a tap starts the download, a verified download changes it to
 * install, and a failure leaves it as it was. onDestroy cancels the scope.
 */
package com.prirarex.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The update screen: checks the signed feed through Updates, then downloads and installs what it
// offers. Every step waits for the user's tap.
class UpdateActivity : Activity() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and later launches, and
     * Dispatchers.Main lets the code after each withContext touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var status: TextView
    private lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(0xFF0B0E14.toInt())
        }
        root.addView(TextView(this).apply {
            text = "Updates"
            setTextColor(0xFFE6EDF3.toInt()); textSize = 19f
        })
        // The status is the root's child 1 and the button is child 2, and UpdatesTest looks them
        // up by these positions, so the order of the addView calls matters.
        status = TextView(this).apply {
            setTextColor(0xFF8B949E.toInt()); textSize = 13f
            setPadding(0, pad, 0, pad)
        }
        root.addView(status)
        button = Button(this).apply { visibility = View.GONE }
        root.addView(button)
        setContentView(root)
        scope.launch { check() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun check() {
        status.text = "Checking for updates…"
        // The check runs off the main thread, and the when expression handles each of its three
        // results.
        when (val result = withContext(Dispatchers.IO) { Updates.check(this@UpdateActivity) }) {
            Updates.CheckResult.UpToDate -> status.text = "You have the latest version."
            is Updates.CheckResult.Failed -> status.text = result.detail
            is Updates.CheckResult.UpdateAvailable -> {
                val update = result.update
                // trim drops the blank lines when the notes are empty, leaving only "Version 2.0
                // is available."
                status.text = "Version ${update.version} is available.\n\n${update.notes}".trim()
                button.text = "Download"
                button.visibility = View.VISIBLE
                // Each tap launches a new download. Disabling the button at its start stops a
                // second tap from running another download at the same time.
                button.setOnClickListener { scope.launch { download(update) } }
            }
        }
    }

    private suspend fun download(update: Updates.Available) {
        button.isEnabled = false
        status.text = "Downloading… 0%"
        val result = withContext(Dispatchers.IO) {
            // This callback runs on the IO thread, so the text update is posted to the UI thread.
            Updates.download(this@UpdateActivity, update) { percent ->
                runOnUiThread { status.text = "Downloading… $percent%" }
            }
        }
        // The button is enabled again either way: it becomes Install after a success, or retries
        // the download after a failure.
        button.isEnabled = true
        result.onSuccess { apk ->
            status.text = "Downloaded and verified."
            button.text = "Install"
            button.setOnClickListener { install(apk) }
        }.onFailure {
            // The button still reads Download, so a tap tries again.
            status.text = it.message ?: "The download failed."
        }
    }

    /**
     * This is internal so UpdatesTest can call it directly. After it opens the permission
     * settings, nothing calls install again, so the user has to tap the button once more.
     */
    internal fun install(apk: File) {
        if (!Updates.canInstall(this)) {
            startActivity(Updates.installPermissionIntent(this))
            status.text = "Allow installs from priraRex, then tap Install again."
            return
        }
        Updates.install(this, apk).onFailure {
            status.text = it.message ?: "The installer couldn't be opened."
        }
    }
}
