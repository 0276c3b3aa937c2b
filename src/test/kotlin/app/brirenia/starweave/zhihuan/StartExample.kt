package app.brirenia.starweave.zhihuan

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: launches MainActivity under Robolectric and, doing the Dart side's part, sends
 * two calls and prints the answers. Run it with `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("chat_files sdkInt -> " + activity.send("chat_files", "sdkInt").value)
        println("gallery_permissions status -> " +
            activity.send("gallery_permissions", "status", mapOf("video" to false)).value)
    }
}
