/*
 * Tests AppUpdate's pure helpers without Android or network: manifest parsing in two layouts, the
 * two-line status text, address normalization and the rules for rejecting a download.
 * with(AppUpdate) lets each test call the helpers unqualified.
 */
package dev.pages.liosmaus.update

import dev.pages.liosmaus.update.AppUpdate.Check
import dev.pages.liosmaus.update.AppUpdate.Offer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppUpdateTest {
    private val manifest = "https://host/version.json"

    @Test
    fun inspect() = with(AppUpdate) {
        // The flat layout uses android_version and downloads.android, whereas the inputs at the
        // end of inspect() use a nested android object.
        val flat = """{"android_version":"2.0","downloads":{"android":"https://cdn/x.apk"}}"""
        assertEquals("https://cdn/x.apk", parse(flat, manifest, "1.9")?.apkUrl)
        assertEquals(
            "Installiert: 2.0.1 • Server: 2.0 • Quelle: q\nKeine neuere Version (installiert: 2.0.1, Server: 2.0)",
            statusLine("2.0.1", inspect(flat, manifest, "2.0.1"), "q")
        )
        // A body that is not JSON still gives a full status line, with an empty server version.
        assertEquals("Installiert: 1 • Server:  • Quelle: q\nversion.json ist kein JSON.", statusLine("1", inspect("<html>", manifest, "1"), "q"))
        assertEquals(Check.Error("In version.json fehlt android.version."), inspect("""{"android":{"url":"a"}}""", manifest, "1"))
        assertEquals(Check.Error("In version.json fehlt die APK-Adresse."), inspect("""{"android":{"version":"2","url":null}}""", manifest, "1"))
    }

    @Test
    fun normalizeManifestUrl() = with(AppUpdate) {
        // Blank input falls back to DEFAULT_URL, and a bare host gets a scheme and version.json
        // added.
        assertEquals(DEFAULT_URL, normalizeManifestUrl(" "))
        assertEquals("https://a.b/version.json", normalizeManifestUrl("a.b/"))
    }

    @Test
    fun rejectDownload() = with(AppUpdate) {
        // The offer holds "AB" while the hashes passed in are lowercase, so the first assertion
        // shows the hash comparison ignores case; the size of 5 matches.
        val offer = Offer("2", resolve(DEFAULT_URL, "a.apk"), "AB", "", 5)
        assertNull(rejectDownload(5, "ab", offer, strict = true))
        assertEquals("Prüfsumme stimmt nicht.", rejectDownload(5, "cd", offer, strict = false))
        // Without sha256, a non-strict check accepts even a mismatching hash, while a strict check
        // refuses it.
        val loose = offer.copy(sha256 = null)
        assertNull(rejectDownload(5, "cd", loose, strict = false))
        assertEquals("version.json ohne sha256 oder Größe.", rejectDownload(5, "cd", loose, strict = true))
        // Strict mode also rejects an APK address on a host other than the default one.
        assertEquals("APK kommt nicht von updates.example.", rejectDownload(5, "ab", offer.copy(apkUrl = "https://x/a"), strict = true))
    }
}
