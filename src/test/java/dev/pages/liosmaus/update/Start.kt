/*
 * Runs UpdateActivity under Robolectric against the manifest address in the "url" system property
 * and prints the status after pressing check, then install if it became enabled. UpdateTest also
 * uses open and press.
 */
package dev.pages.liosmaus.update

import android.os.Looper
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start: UpdateActivity in Robolectric.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = open(System.getProperty("url").orEmpty())
        println(press(activity, activity.check))
        if (activity.install.isEnabled) println(press(activity, activity.install))
    }
}

fun open(url: String): UpdateActivity =
    Robolectric.buildActivity(UpdateActivity::class.java).setup().get().apply { address.setText(url) }

fun press(activity: UpdateActivity, button: Button): String {
    val before = activity.status.text.toString()
    button.performClick()
    // Each round idles the main looper so that runOnUiThread posts run, then waits 10 ms, allowing
    // about ten seconds before failing. A new status that happens to equal the old text cannot be
    // detected.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.status.text.toString() != before) return activity.status.text.toString()
        Thread.sleep(10)
    }
    error("Keine Antwort")
}
