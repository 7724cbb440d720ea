/*
 * Lets the user check a manifest address for a newer app version and then download and install the
 * APK it names. check() reads the typed address and the installed version on the UI thread,
 * fetches the manifest on a background thread and posts the outcome back, where it stores the
 * address and any offer. install() uses that stored state, so it only acts after a check that
 * found an offer. It hashes the download, asks AppUpdate whether to reject it, and commits it
 * through PackageUpdate only when nothing is rejected.
 */
package dev.pages.liosmaus.update

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

class UpdateActivity : Activity() {
    internal lateinit var address: EditText
    internal lateinit var status: TextView
    internal lateinit var check: Button
    internal lateinit var install: Button
    /**
     * Replaced by the normalized address on every finished check; install() compares it with
     * DEFAULT_URL to decide strict mode.
     */
    private var url = AppUpdate.DEFAULT_URL
    /**
     * Non-null only after the latest check returned Available; a later failing check clears it and
     * disables the install button again.
     */
    private var offer: AppUpdate.Offer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        address = EditText(this)
        status = TextView(this)
        check = Button(this).apply { text = "Prüfen"; setOnClickListener { check() } }
        install = Button(this).apply { text = "Installieren"; isEnabled = false; setOnClickListener { install() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(address, check, status, install).forEach { addView(it) }
        })
    }

    private fun check() {
        val manifest = AppUpdate.normalizeManifestUrl(address.text.toString())
        // A null versionName becomes an empty string before comparison and display.
        val installed = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        thread {
            val result = try {
                AppUpdate.inspect(URL(AppUpdate.withCacheBuster(manifest)).readText(), manifest, installed)
            } catch (e: Exception) {
                // Any exception from URL parsing or reading ends up as a Check.Error, so the UI
                // update below always runs.
                AppUpdate.Check.Error("Abruf fehlgeschlagen: ${e.message}")
            }
            runOnUiThread {
                url = manifest
                offer = (result as? AppUpdate.Check.Available)?.offer
                install.isEnabled = offer != null
                status.text = AppUpdate.statusLine(AppUpdate.displayVersion(installed), result, manifest)
            }
        }
    }

    private fun install() {
        val offer = offer ?: return
        // Strict mode applies only when the offer came from the default manifest address.
        val strict = url == AppUpdate.DEFAULT_URL
        thread {
            val reason = try {
                val apk = URL(offer.apkUrl).readBytes()
                // Lowercase hex, two digits per byte, so a SHA-256 digest gives 64 characters; a
                // byte 0x0a becomes "0a".
                val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
                val rejected = AppUpdate.rejectDownload(apk.size.toLong(), sha, offer, strict)
                // The APK reaches the cache file and the installer only when rejectDownload
                // returns null, and null also means the success message.
                if (rejected == null) PackageUpdate.commit(this, File(cacheDir, "update.apk").apply { writeBytes(apk) })
                rejected
            } catch (e: Exception) {
                "Fehler: ${e.message}"
            }
            runOnUiThread { status.text = reason ?: "Installation gestartet." }
        }
    }
}
