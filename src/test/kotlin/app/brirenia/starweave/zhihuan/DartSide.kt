package app.brirenia.starweave.zhihuan

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What one call gets back, as the Dart side sees it: a value, or an error code. */
class Answer : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorCode
        done = true
    }

    override fun notImplemented() = error("notImplemented", null, null)

    /** Lets background work finish and answer on the main looper. */
    fun await(): Answer {
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }
}

/** Sends [method] on the activity's [channel] as the Dart side does. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    Answer().also {
        flutterEngine!!.dartExecutor.binaryMessenger
            .send("$packageName/$channel", MethodCall(method, arguments), it)
    }
