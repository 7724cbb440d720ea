/*
 * Copies a downloaded APK into a PackageInstaller session and commits it. The install result
 * arrives as a broadcast to UpdateInstallReceiver with ACTION_STATUS. If anything fails before
 * commit, the session is abandoned and the exception is passed on to the caller.
 */
package dev.pages.liosmaus.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

object PackageUpdate {
    const val ACTION_STATUS = "dev.pages.liosmaus.INSTALL_STATUS"

    fun commit(context: Context, file: File) {
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // From Android 12, asks to install without user confirmation; the system may still ask the
        // user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            )
        }
        params.setSize(file.length())

        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite("maus.apk", 0, file.length()).use { stream ->
                    file.inputStream().use { it.copyTo(stream) }
                    // fsync makes sure the written bytes are on disk before commit reads them.
                    session.fsync(stream)
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction(ACTION_STATUS)
                // FLAG_MUTABLE lets the installer add its status extras to the intent; using
                // sessionId as the request code gives each session its own PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                val sender = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                session.commit(sender.intentSender)
            } catch (e: Exception) {
                // Abandoning removes the half-written session so it is not left open.
                session.abandon()
                throw e
            }
        }
    }
}
