/*
 * Reads an update manifest in JSON, takes the version, APK path, checksum, notes and size from
 * several alternative keys, and compares that version with the installed one to produce a Check.
 * inspect resolves a relative APK path through resolve, and parse keeps only the Available
 * outcome. rejectDownload checks a downloaded file against an Offer from inspect, optionally
 * insisting on the fixed update host. The remaining helpers build the manifest URL, make each
 * request URL unique and format a Check as status text.
 */
package dev.pages.liosmaus.update

import org.json.JSONObject
import java.net.URI

object AppUpdate {
    const val DEFAULT_URL = "https://updates.example/version.json"

    /**
     * apkUrl is already absolute because inspect passes it through resolve; sha256 and size are
     * optional, and size is only set when positive.
     */
    data class Offer(
        val version: String,
        val apkUrl: String,
        val sha256: String?,
        val notes: String,
        val size: Long? = null
    )

    sealed class Check {
        data class Available(val offer: Offer) : Check()
        data class UpToDate(val installed: String, val remote: String) : Check()
        data class Error(val reason: String) : Check()
    }

    /**
     * Both UpToDate and Error map to null here, so callers cannot tell them apart.
     */
    fun parse(json: String, manifestUrl: String, localVersion: String): Offer? {
        return (inspect(json, manifestUrl, localVersion) as? Check.Available)?.offer
    }

    fun inspect(json: String, manifestUrl: String, localVersion: String): Check {
        val root = try {
            JSONObject(json)
        } catch (_: Exception) {
            return Check.Error("version.json ist kein JSON.")
        }
        val android = root.optJSONObject("android")
        val downloads = root.optJSONObject("downloads")

        // The nested android.version wins over the top-level android_version, which wins over
        // version_android; if all three are blank, inspect stops with an Error.
        val version = firstText(
            android?.optString("version", ""),
            root.optString("android_version", ""),
            root.optString("version_android", "")
        ) ?: return Check.Error("In version.json fehlt android.version.")
        val path = firstText(
            android?.optString("url", ""),
            android?.optString("apk", ""),
            downloads?.optString("android", "")
        ) ?: return Check.Error("In version.json fehlt die APK-Adresse.")

        val sha = firstText(
            android?.optString("sha256", ""),
            root.optString("android_sha256", "")
        )
        val note = firstText(
            android?.optString("notes", ""),
            root.optString("notes", "")
        ).orEmpty()
        // An absent, zero, negative or non-numeric size becomes null, so the download size check
        // is skipped.
        val size = positiveLong(android, "size") ?: positiveLong(root, "android_size")
        val installed = displayVersion(localVersion)
        val server = displayVersion(version)
        // Equal versions are not newer, so they give UpToDate; both versions shown there have the
        // android- prefix removed.
        if (!isNewer(version, localVersion)) return Check.UpToDate(installed, server)
        return Check.Available(Offer(version, resolve(manifestUrl, path), sha, note, size))
    }

    fun isNewer(remote: String, local: String): Boolean {
        // Digit runs become numbers, so "android-1.10.2" gives [1, 10, 2].
        fun parts(v: String): List<Int> = v.removePrefix("android-").split(Regex("[^0-9]+"))
            .filter { it.isNotEmpty() }.map { it.toInt() }
        val r = parts(remote)
        val l = parts(local)
        val count = maxOf(r.size, l.size)
        for (index in 0 until count) {
            // A missing part counts as 0, so "1.2" equals "1.2.0"; parts compare as numbers, so
            // "1.10" is newer than "1.9".
            val lr = if (index < r.size) r[index] else 0
            val ll = if (index < l.size) l[index] else 0
            if (lr != ll) return lr > ll
        }
        return false
    }

    fun normalizeManifestUrl(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return DEFAULT_URL
        val address = if (value.startsWith("http://") || value.startsWith("https://")) value else "https://$value"
        val cleaned = address.trimEnd('/')
        return if (cleaned.endsWith(".json")) cleaned else "$cleaned/version.json"
    }

    fun withCacheBuster(url: String): String {
        val joiner = if ("?" in url) "&" else "?"
        // The millisecond value makes each request URL different, so a cache keyed by URL cannot
        // return an older manifest.
        return "$url${joiner}_=${System.currentTimeMillis()}"
    }

    fun isOfficialApk(url: String): Boolean {
        return try {
            // A URL without a host gives a null host and so false; a URL that fails to parse also
            // gives false.
            URI(url).host.equals("updates.example", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns null when the download is accepted, otherwise a message. In strict mode the host,
     * size and checksum are all required; otherwise only the values present are checked. The
     * expected checksum is lowercased, so actualSha must be lowercase hex to match.
     */
    fun rejectDownload(actualSize: Long, actualSha: String, offer: Offer, strict: Boolean): String? {
        if (strict && !isOfficialApk(offer.apkUrl)) return "APK kommt nicht von updates.example."
        val expectedSha = offer.sha256?.trim()?.lowercase().orEmpty()
        val expectedSize = offer.size
        if (strict && (expectedSize == null || expectedSize <= 0 || expectedSha.isEmpty())) {
            return "version.json ohne sha256 oder Gr\u00f6\u00dfe."
        }
        if (expectedSize != null && expectedSize > 0 && actualSize != expectedSize) {
            return "Gr\u00f6\u00dfe stimmt nicht."
        }
        if (expectedSha.isNotEmpty() && actualSha != expectedSha) {
            return "Pr\u00fcfsumme stimmt nicht."
        }
        return null
    }

    fun displayVersion(version: String): String = version.removePrefix("android-").trim()

    fun statusLine(installed: String, check: Check?, source: String): String {
        val serverVersion = when (check) {
            is Check.UpToDate -> check.remote
            is Check.Available -> displayVersion(check.offer.version)
            is Check.Error -> ""
            null -> ""
        }
        val first = "Installiert: $installed • Server: $serverVersion • Quelle: $source"
        val second = when (check) {
            is Check.UpToDate -> "Keine neuere Version (installiert: ${check.installed}, Server: ${check.remote})"
            is Check.Available -> "Neue Version ${displayVersion(check.offer.version)}"
            is Check.Error -> check.reason
            null -> ""
        }
        // With no check, only the first line is returned.
        return if (second.isEmpty()) first else "$first\n$second"
    }

    // Relative APK paths are resolved against the origin of the manifest URL.
    fun resolve(manifestUrl: String, path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val original = URI(manifestUrl)
        val base = buildString {
            append(original.scheme)
            append("://")
            append(original.host)
            if (original.port != -1) append(':').append(original.port)
        }
        return if (path.startsWith("/")) "$base$path" else "$base/${path.trimStart('/')}"
    }

    private fun positiveLong(obj: JSONObject?, key: String): Long? {
        if (obj == null || !obj.has(key)) return null
        return obj.optLong(key, -1L).takeIf { it > 0L }
    }

    // Returns the first value that is neither blank nor the literal "null".
    private fun firstText(vararg values: String?): String? =
        values.map { it.orEmpty().trim() }.firstOrNull { it.isNotEmpty() && it != "null" }
}
