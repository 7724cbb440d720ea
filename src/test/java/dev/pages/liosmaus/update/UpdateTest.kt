/*
 * Runs the activity end to end under Robolectric. A local HttpServer serves both the manifest and
 * the APK, and the KeptSession shadow captures the installed bytes and the status IntentSender.
 * With that sender, the test can send installer status broadcasts to the receiver.
 */
package dev.pages.liosmaus.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller.*
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest

// Keeps what the session is given, which Robolectric's own session drops.
@Implements(Session::class)
class KeptSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offset: Long, length: Long) = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // Kept so report() can send status intents the way the installer would.
        sender = statusReceiver
        super.commit(statusReceiver)
    }

    companion object {
        /**
         * Static and shared across tests: stop() resets the buffer, but sender keeps the last
         * value.
         */
        val written = ByteArrayOutputStream()
        var sender: IntentSender? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptSession::class])
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "APK".toByteArray()

    // /N.json: a version.json with the APK's size as N.
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        createContext("/") { exchange ->
            val size = exchange.requestURI.path.removePrefix("/").removeSuffix(".json")
            val body = if (size == "app.apk") apk else
                """{"android":{"version":"android-1.1.0","url":"app.apk","sha256":"$sha","size":$size}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Port 0 lets the system choose a free port, read back here.
     */
    private val base = "http://localhost:${server.address.port}/"

    @After
    fun stop() {
        server.stop(0)
        KeptSession.written.reset()
    }

    @Test
    fun activityChecksVerifiesAndInstalls() {
        // "APK" is three bytes, so 3.json advertises the right size and 4.json a wrong one.
        val activity = open(base + "3.json")
        assertEquals("Installiert: 1.0.0 • Server: 1.1.0 • Quelle: ${base}3.json\nNeue Version 1.1.0", press(activity, activity.check))
        assertEquals("Installation gestartet.", press(activity, activity.install))
        assertArrayEquals(apk, KeptSession.written.toByteArray())

        report(Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        report(Intent().putExtra(EXTRA_STATUS, STATUS_FAILURE).putExtra(EXTRA_STATUS_MESSAGE, "Konflikt"))
        assertEquals("Konflikt", ShadowToast.getTextOfLatestToast())
        // Committing a file that does not exist must throw, and the session count is expected to
        // stay at one.
        assertThrows(Exception::class.java) { PackageUpdate.commit(app, java.io.File("none.apk")) }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun activityRefusesAWrongSize() {
        val activity = open(base + "4.json")
        press(activity, activity.check)
        assertEquals("Größe stimmt nicht.", press(activity, activity.install))
        // The size check fails before anything is written to the session.
        assertEquals(0, KeptSession.written.size())
    }

    private fun report(status: Intent) {
        // Needs a commit earlier in the same test; otherwise sender is null, or left over from
        // another test.
        KeptSession.sender!!.sendIntent(app, 0, status, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
