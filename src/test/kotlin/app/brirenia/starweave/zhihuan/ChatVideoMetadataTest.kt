/*
 * Checks the chat_video_metadata channel's prepare call, which turns a video path into a JPEG
 * snapshot file and a duration in seconds. The video helper writes a dummy file and registers its
 * duration and one scaled frame with Robolectric's retriever shadow, so no real decoding takes
 * place.
 */
package app.brirenia.starweave.zhihuan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatVideoMetadataTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun video(duration: String?): String {
        val path = File(activity.cacheDir, "v.mp4").apply { writeBytes(ByteArray(8)) }.path
        if (duration != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration)
        }
        // The frame is registered at time 0 with 640×640 bounds; a 1280×720 bitmap fitted into
        // them becomes 640×360, the size that preparesSnapshotAndDuration expects.
        ShadowMediaMetadataRetriever.addScaledFrame(
            DataSource.toDataSource(path), 0, 640, 640,
            Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888),
        )
        return path
    }

    private fun prepare(path: String) =
        activity.send("chat_video_metadata", "prepare", mapOf("path" to path)).await()

    @Test
    fun preparesSnapshotAndDuration() {
        val metadata = prepare(video("2500")).value as Map<*, *>
        // 2500 milliseconds is answered as 3, so a half second is rounded up.
        assertEquals(3, metadata["duration"])
        val snapshot = metadata["snapshotPath"] as String
        // A JPEG starts with the SOI marker FF D8.
        assertEquals(listOf(0xFF, 0xD8), File(snapshot).readBytes().take(2).map { it.toInt() and 0xFF })
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(snapshot, bounds)
        assertEquals(640, bounds.outWidth)
        assertEquals(360, bounds.outHeight)
    }

    @Test
    fun errors() {
        // A missing file or a video without a duration gives invalid_video; an unknown method on a
        // registered channel gives notImplemented.
        assertEquals("invalid_video", prepare(File(activity.cacheDir, "none.mp4").path).error)
        assertEquals("invalid_video", prepare(video(null)).error)
        assertEquals("notImplemented", activity.send("chat_video_metadata", "thumbnail").error)
    }
}
