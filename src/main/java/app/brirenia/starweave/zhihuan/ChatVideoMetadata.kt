/*
 * Serves the Flutter method 'prepare', which reads a local video's duration and saves a small JPEG
 * snapshot taken near its start into the cache directory. handle runs each call on one background
 * thread, so prepares run one at a time in arrival order, and posts the outcome back to the main
 * looper to answer the channel result. Any exception in prepare, including a failed require or
 * check, becomes the same 'invalid_video' error. dispose stops the worker from accepting new
 * calls.
 */
package app.brirenia.starweave.zhihuan

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.ceil

class ChatVideoMetadata(private val cacheDir: File) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "prepare") {
            result.notImplemented()
            return
        }
        // A missing path becomes an empty string, which fails the isFile check and so reports
        // invalid_video.
        val path = call.argument<String>("path").orEmpty()
        worker.execute {
            try {
                val metadata = prepare(path)
                main.post { result.success(metadata) }
            } catch (_: Exception) {
                main.post {
                    result.error(
                        "invalid_video",
                        "无法读取视频，请确认视频可以正常播放后重试",
                        null,
                    )
                }
            }
        }
    }

    private fun prepare(path: String): Map<String, Any?> {
        val source = File(path)
        require(source.isFile)
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // Duration is in milliseconds; missing or non-numeric metadata becomes 0 and is
            // rejected by the require.
            val duration = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
            )?.toLongOrNull() ?: 0L
            require(duration > 0)
            // From API 27 the frame comes back already fitted within 640×640; older versions get
            // it at full size and it is reduced below.
            val frame = if (Build.VERSION.SDK_INT >= 27) {
                retriever.getScaledFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    640,
                    640,
                )
            } else {
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } ?: throw IllegalArgumentException("No video frame")
            val output = File.createTempFile("zhihuan_video_", ".jpg", cacheDir)
            var scaled = frame
            try {
                // For example, 1920×1080 gives ratio 640/1920 ≈ 0.333 and a 640×360 copy; frames
                // already within 640 keep ratio 1 and are not copied.
                val ratio = minOf(
                    1.0,
                    640.0 / maxOf(frame.width, frame.height),
                )
                if (ratio < 1) {
                    scaled = Bitmap.createScaledBitmap(
                        frame,
                        maxOf(1, (frame.width * ratio).toInt()),
                        maxOf(1, (frame.height * ratio).toInt()),
                        true,
                    )
                }
                output.outputStream().use { stream ->
                    check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream))
                }
                // Duration is rounded up to whole seconds with a floor of 1: 1500 ms gives 2 and
                // 200 ms gives 1.
                return mapOf(
                    "snapshotPath" to output.absolutePath,
                    "duration" to maxOf(1, ceil(duration / 1000.0).toInt()),
                )
            } catch (e: Exception) {
                // Deleting the temp file keeps a failed snapshot from leaving a partial JPEG in
                // the cache.
                output.delete()
                throw e
            } finally {
                // scaled is recycled only when it is a separate copy, so frame is never recycled
                // twice.
                if (scaled !== frame) {
                    scaled.recycle()
                }
                frame.recycle()
            }
        } finally {
            // Release also runs when setDataSource or frame extraction throws.
            retriever.release()
        }
    }

    fun dispose() {
        worker.shutdown()
    }
}
